/*
 * Builds the compose screen used to write a new plurk, reply to one, send a private plurk or edit
 * an existing one. A constructor stores what the screen works on (a plurk, a plurk list or a
 * responses list). setupUi then inflates the layout and wires the listeners, and doLoadUrl reads
 * the "type" and "from" query parameters to pick the WriteType, the FromType and the prefilled
 * text. Sending, emoticon loading, photo upload and privacy lookups all go through AsyncPlurkApi
 * calls. Their replies come back on mHandler, keyed by a Constant.Task id in what and a
 * Constant.MSG code in arg1. The privacy, comment-option and qualifier choices are kept in fields
 * that the send click reads.
 */
package com.mx.garralia.app.plurk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.jplurk.CommentBy;
import com.google.jplurk.Lang;
import com.google.jplurk.Qualifier;
import com.mx.garralia.BrowserClientViewListener;
import com.mx.braretro.BroadcastDispatcher;
import com.mx.braretro.MxActivity;
import com.mx.braretro.MxToolBar;
import com.mx.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class MxPlurkWriteClientView extends MxPlurkClientView implements
		View.OnClickListener, BroadcastDispatcher.BroadcastListener {
	
	/**
	 * Updated by the qualifier spinner and, when editing, from the edited plurk; every send type
	 * passes it.
	 */
	private Qualifier mCurQualifier = Qualifier.FREESTYLE;
	/**
	 * Limit sent with NEW plurks: null for no limit, "[0]" for privacy item 1, or a bracketed
	 * comma-separated id list built from ticked friends or clique members.
	 */
	private String mCurPrivacy;
	/**
	 * Id of the plurk being answered; stays -1 unless the query type is reply.
	 */
	private long mReplyId = -1;
	/**
	 * Single recipient for PRIVATE plurks, read from the query id; the send wraps it as "[id]"
	 * instead of using mCurPrivacy.
	 */
	private long mPrivateUid = -1;
	private WriteType mCurType = WriteType.NEW;
	/**
	 * Stays null if the from parameter matches none of the known values; the reply handlers then
	 * update no list.
	 */
	private FromType mCurFrom;
	/**
	 * List that a new plurk is put at the start of when the post succeeds and the screen was
	 * opened from home.
	 */
	private Plurks mPlurks;
	
	/**
	 * Starting text of the edit box; doLoadUrl copies it in and counts it against the
	 * 140-character limit.
	 */
	private String mContent = "";
	/**
	 * Emoticon dialog, built once after the emoticons load and reopened on later taps.
	 */
	private AlertDialog mPopup;
	private Emoticons mEmoticons;
	private Anim anim;
	/**
	 * Index into the privacy dialog items (0 no limit, 1 the "[0]" limit, 2 cliques, 3 chosen
	 * friends); it also preselects that item when the dialog reopens.
	 */
	private int mCurPrivacyChoice = 0;
	private Spinner mQualifierSpinner;
	/**
	 * Who may comment on a new or private plurk; replies and edits do not send it.
	 */
	private CommentBy mReplyOptionChoice = CommentBy.All;

	/**
	 * Set by the edit constructor; doLoadUrl reads its qualifier and limit, and a successful edit
	 * copies the server result back into it.
	 */
	private Plurk mCurEditPlurk;
	/**
	 * Plurk being answered; a successful reply from home or user plurks raises its response count
	 * by one.
	 */
	private Plurk mCurResponsePlurk;
	/**
	 * Responses list that receives the new response when the screen was opened from a response
	 * view.
	 */
	private Responses mCurResponses;
	
	/**
	 * Clique names from the GET_CLIQUES reply; once set, later privacy picks reuse them without
	 * fetching again.
	 */
	private String[] mCliques;
	
	/**
	 * Tick state parallel to mCliques, with the same length and order.
	 */
	private boolean[] mCliquesChoices;

	/**
	 * Friend list from GET_ALL_FRIENDS; while it is non-null the friends dialog opens without a
	 * fetch.
	 */
	public List<UserRelationship> mFriends;
	
	/**
	 * Tick state parallel to mFriends; it is recreated all false each time the friends dialog
	 * opens, so earlier ticks do not show again.
	 */
	private boolean[] mFriendsChoices;

	
	/**
	 * Blank compose view: doLoadUrl is not called, so the type stays NEW and the send button keeps
	 * its layout label until the text first changes.
	 */
	public MxPlurkWriteClientView(MxActivity<?> context,
			BrowserClientViewListener listener) {
		super(context, listener);
		
		setupUi();
	}
	
	public MxPlurkWriteClientView(MxActivity<?> context,
			BrowserClientViewListener listener, Plurk plurk,
			String url) {
		super(context, listener);
		
		// These fields are set before setupUi and doLoadUrl because doLoadUrl reads mContent and
		// mCurEditPlurk.
		mCurEditPlurk = plurk;
		mUrl = url;
		mContent = plurk.getContentRaw();
		
		// Maps the stored responses-seen value to a comment option: 0 All, 1 None, 2 Friends; any
		// other value keeps the All default.
		if (plurk.getResponsesSeen() == 0) {
			mReplyOptionChoice = CommentBy.All;
		} else if (plurk.getResponsesSeen() == 1) {
			mReplyOptionChoice = CommentBy.None;
		} else if (plurk.getResponsesSeen() == 2) {
			mReplyOptionChoice = CommentBy.Friends;
		}
		
		setupUi();
		
		doLoadUrl(url);
	}
	
	public MxPlurkWriteClientView(MxActivity<?> context,
			BrowserClientViewListener listener, Plurk plurk,
			String url, boolean replyPlurk) {
		super(context, listener);
		
		// Kept for mHandler, which raises this plurk's response count after a successful reply;
		// the text starts empty.
		mCurResponsePlurk = plurk;
		mUrl = url;
		
		setupUi();
		
		doLoadUrl(url);
	}	

	public MxPlurkWriteClientView(MxActivity<?> context,
			BrowserClientViewListener listener, Plurks plurks,
			String url) {
		super(context, listener);
		
		// Kept so mHandler can put a posted plurk at the start of this list.
		mPlurks = plurks;
		
		setupUi();
		
		doLoadUrl(url);
	}
	
	public MxPlurkWriteClientView(MxActivity<?> context,
			BrowserClientViewListener listener, Responses responses, String content,
			String url) {
		super(context, listener);
		
		// Prefilled text; with type reply, doLoadUrl places the cursor after it.
		mContent = content;
		mUrl = url;
		mCurResponses = responses;
		
		setupUi();
		
		doLoadUrl(url);
	}
	
	public MxPlurkWriteClientView(MxActivity<?> context,
			BrowserClientViewListener listener, String url) {
		super(context, listener);
		
		setupUi();
		
		doLoadUrl(url);
	}
	
	/**
	 * Builds parallel id and name arrays from mFriends and shows the names as a multi-choice list;
	 * on OK the ticked ids become mCurPrivacy, and with nothing ticked mCurPrivacy keeps its
	 * previous value.
	 */
	private void showFriendsChoicesDialog() {
		String [] ids = new String[mFriends.size()];
		int i;
		for (i = 0; i < mFriends.size(); i++) {
			ids[i] = mFriends.get(i).getUserInfo().getId() + "";
		}
		
		// Final copy so the OK listener can read the ids by tick index.
		final String[] uids = ids;
		
		String [] names = new String[mFriends.size()];
		
		for (i = 0; i < mFriends.size(); i++) {
			names[i] = mFriends.get(i).getUserInfo().getUserName();
		}
		
		mFriendsChoices = new boolean[ids.length];
		
		DialogInterface.OnMultiChoiceClickListener listener = new DialogInterface.OnMultiChoiceClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which,
					boolean isChecked) {
				mFriendsChoices[which] = isChecked;
				
			}
		};
		
		AlertDialog.Builder build = new AlertDialog.Builder(getContext()).setTitle(
				getContext().getString(R.string.plurk_people_choices))
				.setMultiChoiceItems(names, mFriendsChoices, listener)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								List<String> choies = new ArrayList<String>();
								
								for (int i = 0; i < mFriendsChoices.length; i++) {
									if (mFriendsChoices[i]) {
										choies.add(uids[i]);
									}
								}
								
								// The size check keeps substring from running on an empty string,
								// which would give an index of -1.
								if (choies.size() > 0) {
									String limits = "";
									
									for (String id : choies) {
										limits += id + ",";
									}
									
									// Drops the trailing comma before bracketing, e.g. ticked ids
									// 12 and 34 give "12,34," and then "[12,34]".
									mCurPrivacy = "[" + limits.substring(0, limits.length() - 1) + "]";
								}
							}
						});
		
		build.show();
	}

	
	/**
	 * mCliques and mCliquesChoices must already be filled by the Constant.Task.GET_CLIQUES reply. The choices array
	 * is kept between openings, so earlier ticks show again.
	 */
	private void showCliquesChoicesDialog() {
		DialogInterface.OnMultiChoiceClickListener listener = new DialogInterface.OnMultiChoiceClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which,
					boolean isChecked) {
				mCliquesChoices[which] = isChecked;
			}
		};
		
		AlertDialog.Builder build = new AlertDialog.Builder(getContext()).setTitle(
				getContext().getString(R.string.plurk_cliques_choices))
				.setMultiChoiceItems(mCliques, mCliquesChoices, listener)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// OK acts for the cliques choice, whatever limit was set before.
								if (mCurPrivacyChoice == 2) {
									List<String> cs = new ArrayList<String>();
									
									for (int i = 0; i < mCliquesChoices.length; i++) {
										if (mCliquesChoices[i]) {
											cs.add(mCliques[i]);
										}
									}
									
									if (cs.size() > 0) {
										// The GET_CLIQUE case in mHandler stops this animation.
										anim.startIndeterminateAnimation();
										
										String[] cliques = new String[cs.size()];
										
										for (int i = 0; i < cs.size(); i++) {
											cliques[i] = cs.get(i);
										}
										
										// The member list comes back on Constant.Task.GET_CLIQUE and is turned into
										// the limit there.
										AsyncPlurkApi.getInstance(
												getContext()).getClique(cliques, mHandler, Constant.Task.GET_CLIQUE);
									}
								}
							}
						});
		
		build.show();
	}
	
	/**
	 * Replaces the current selection with thumb, padded with spaces, and moves the cursor past the
	 * space that follows it. Example: "hello world" with the cursor at 5 gives begin "hello " and
	 * end " world", so the text becomes "hello <thumb>  world" and the cursor goes to 6 + thumb
	 * length + 1.
	 */
	private void insertText(String thumb) {
		TextView tv = (TextView)findViewById(R.id.plurk_write_edit);
		String full = tv.getText().toString();
		
		int s = tv.getSelectionStart();
		int e = tv.getSelectionEnd();
		
		String start = "";
		String end = "";
		
		// A negative index means the view reports no selection; start and end then stay empty, and
		// the whole text is replaced by thumb and a space.
		if (s >= 0 && e >= 0) {
			if (s > 0)
				start += full.substring(0, s);
			
			if (e < full.length())
				end = full.substring(e);
		}
		
		String begin = "";
		
		// A space goes before thumb only when there is text before the cursor.
		if (start.length() > 0) {
			begin += start + " ";
		}
		
		tv.setText(begin + thumb + " " + end);
		
		Selection.setSelection(tv.getEditableText(), begin.length()
				+ thumb.length() + 1);
	}
	
	@Override
	public void destory() {
		// Undoes the registration made in setupUi so TAKEN_PHOTO broadcasts stop reaching this
		// view.
		super.destory();
		
		BroadcastDispatcher.getInstance().unRegisterListener(this);
	}

	/**
	 * Every constructor calls this once before doLoadUrl, which looks up the views created here.
	 */
	private void setupUi() {
		// Photo paths arrive through this broadcast; onReceiveAction starts their upload.
		BroadcastDispatcher.getInstance().registerBroadcastListener("com.mx.garralia.plurk.action.TAKEN_PHOTO", this);
		
		LayoutInflater layout = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View v = layout.inflate(R.layout.plurk_write, null);
		this.addView(v);

		anim = Anim.addAnim(this, false);
		
		AppUtils.setTileBackground(getResources(), R.drawable.bg, this);
		

		((LinearLayout) this
				.findViewById(R.id.plurk_top_btn_write))
				.setBackgroundResource(R.drawable.plurk_top_btn_bg_pressed);

		((LinearLayout) this
				.findViewById(R.id.plurk_top_btn_write))
				.setEnabled(false);

		((LinearLayout) this
				.findViewById(R.id.plurk_top_btn_user))
				.setOnClickListener(this);		

		// Final so the text watcher can relabel and enable it.
		final Button send_btn = (Button) this.findViewById(R.id.plurk_write_send);
		
		send_btn.setOnClickListener(this);
		
		((Button)this.findViewById(R.id.plurk_write_cancel)).setOnClickListener(this);
		((ImageButton)this.findViewById(R.id.plurk_write_expression)).setOnClickListener(this);
		((ImageButton)this.findViewById(R.id.plurk_write_privacy)).setOnClickListener(this);
		((ImageButton)this.findViewById(R.id.plurk_write_photo)).setOnClickListener(this);
		((ImageButton)this.findViewById(R.id.plurk_write_reply_option)).setOnClickListener(this);
		
		EditText et = (EditText)this.findViewById(R.id.plurk_write_edit);
		
		et.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int before,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				// Remaining characters out of 140, shown in the label; 12 typed characters show as
				// the send text followed by (128).
				int left = 140 - s.toString().length();
				send_btn.setText(getContext().getString(R.string.plurk_send) + "(" + 
						left + ")");
				
				// Sending is allowed only for 1 to 140 characters: an empty box leaves 140 and an
				// over-long one a negative count.
				if (left >= 0 && left < 140) {
					send_btn.setEnabled(true);
				} else {
					send_btn.setEnabled(false);
				}
			}

		});
		
		mQualifierSpinner = (Spinner)this.findViewById(R.id.plurk_write_status);
		
		QualifierAdapter qa = QualifierAdapter.createFromResource(getContext(),
				R.array.plurk_qualifiers, R.layout.plurk_qualifier);

		mQualifierSpinner.setAdapter(qa);
		mQualifierSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// The value array is cached in a static field shared with doLoadUrl and other
				// instances, and loaded on first use.
				if (QualifierUtils.sQualifierValues == null) {
					QualifierUtils.sQualifierValues = getContext().getResources().getTextArray(
							R.array.plurk_qualifiers_values);
				}
				
				// Spinner positions index plurk_qualifiers_values, which must line up with the
				// plurk_qualifiers labels given to the adapter.
				mCurQualifier = Qualifier.fromString(QualifierUtils.sQualifierValues[position].toString());
				
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	protected void doLoadUrl(String url) {
		Hashtable<String, String> paramList = getQueryData(url);

		String type = paramList.get("type");
		
		Button send_btn = (Button) this.findViewById(R.id.plurk_write_send);
		int left = 140;
		int selection = 0;
		
		if (type.equals("new")) {
			mReplyId = -1;
			mCurType = WriteType.NEW;
		} else if (type.equals("forward")) {
			mReplyId = -1;
			mCurType = WriteType.NEW;
		} else if (type.equals("reply")) {
			mReplyId = Long.valueOf(paramList.get("id"));
			mCurType = WriteType.REPLY;
			// Reply text may be prefilled, so the cursor goes to its end.
			selection = mContent.length();
		} else if (type.equals("private")) {
			// Preselects the friends item in the privacy dialog, while the send itself uses
			// mPrivateUid.
			mCurPrivacyChoice = 3;
			mPrivateUid = Long.valueOf(paramList.get("id"));
			mCurType = WriteType.PRIVATE;
		} else if (type.endsWith("edit")) {
			mCurType = WriteType.EDIT;
		
			mCurQualifier = Qualifier.fromString(mCurEditPlurk.getQualifier());
			if (QualifierUtils.sQualifierValues == null) {
				QualifierUtils.sQualifierValues = getContext().getResources().getTextArray(
						R.array.plurk_qualifiers_values);
			}
			// Moves the spinner to the position whose value equals the stored qualifier; with no
			// match the spinner stays put while mCurQualifier still takes the stored value.
			for (int i = 0; i < QualifierUtils.sQualifierValues.length; i++) {
				if (QualifierUtils.sQualifierValues[i].toString().equals(mCurEditPlurk.getQualifier())) {
					mQualifierSpinner.setSelection(i);
					break;
				}
			}
			mCurPrivacy = mCurEditPlurk.getLimitedTo();
			
			// Maps the stored limit back to a dialog index; any limit other than null or "[0]" is
			// shown as chosen friends.
			if (mCurPrivacy == null) {
				mCurPrivacyChoice = 0;
			} else if (mCurPrivacy.equals("[0]")) {
				mCurPrivacyChoice = 1;
			} else {
				mCurPrivacyChoice = 3;
			}
		}
		
		String from = paramList.get("from");
		
		if (from.equals("home")) {
			mCurFrom = FromType.HOME;
		} else if (from.equals("response")) {
			mCurFrom = FromType.RESPONSE;
		} else if (from.equals("profile")) {
			mCurFrom = FromType.PROFILE;
		} else if (from.equals("user_plurks")) {
			mCurFrom = FromType.USER_PLURKS;
		}
		
		final TextView tv = (TextView)this.findViewById(R.id.plurk_write_edit);
		 final int sel = selection;
		if (mContent != null) {
			// A 20-character prefill leaves 120 and enables send; an empty one leaves 140 and
			// keeps it disabled.
			left -= mContent.length();
			tv.setText(mContent);
			// Posted so the selection is applied after the new text is in place in the view.
			tv.post(new Runnable() {
				@Override
				public void run() {
					Selection.setSelection(tv.getEditableText(), sel);
				}
			});
		}


		send_btn.setText(getContext().getString(R.string.plurk_send) + "(" + 
				left + ")");
		
		// Same 1 to 140 character rule as the text watcher, written as left != 140.
		if (left >= 0 && left != 140) {
			send_btn.setEnabled(true);
		} else {
			send_btn.setEnabled(false);
		}
		
		mUrl = "mx://plurk";
	}
	
	@Override
	public String getTitle() {
		String title = null;
		
		switch (mCurType) {
		case NEW:
			title = getContext().getString(R.string.plurk_write_new);
			break;
		case REPLY:
			title = getContext().getString(R.string.plurk_write_reply);
			break;
		case PRIVATE:
			title = getContext().getString(R.string.plurk_write_private);
			break;
		case EDIT:
			title = getContext().getString(R.string.plurk_write_edit);
			break;
		}
		
		return title;
	}
	
	/**
	 * Receives every AsyncPlurkApi reply. what is the Constant.Task id passed with the call, and
	 * arg1 must equal the matching Constant.MSG code; otherwise the message is ignored and the
	 * animation keeps running. On success each case updates the list the screen came from and then
	 * calls goBack.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constant.Task.PLURK_ADD:
				if (Constant.MSG.PLURK_ADD == msg.arg1) {
					Plurk p = (Plurk)msg.obj;
					
					// A plurk counts as posted only when it is non-null and has a positive id.
					boolean ret = (p != null && p.getPlurkId() > 0);
					
					anim.stopIndeterminateAnimation();
					
					if (ret) {
						Toast.makeText(getContext(), getContext().getString(R.string.plurk_write_send_success), Toast.LENGTH_SHORT).show();;
						
						// Only a post from home changes a list; other origins just go back.
						if (mCurFrom != null) {
							switch (mCurFrom) {
							case HOME:
								if (mPlurks != null) {
									mPlurks.addNewPlurkOnStart(p);
								}
								break;
							}
						}
						goBack();
					} else {
						Toast.makeText(getContext(), getContext().getString(R.string.plurk_write_send_failed), Toast.LENGTH_SHORT).show();;
					}	
				}
				
				break;
			case Constant.Task.PLURK_EDIT:				
				if (Constant.MSG.PLURK_EDIT == msg.arg1) {
					Plurk p = (Plurk)msg.obj;
					
					anim.stopIndeterminateAnimation();

					if (p != null) {
						Toast.makeText(getContext(), getContext().getString(R.string.plurk_write_edit_success), Toast.LENGTH_SHORT).show();
						
						if (mCurFrom != null) {
							switch (mCurFrom) {
							case HOME:
							case USER_PLURKS:
								
								// Copies the returned data into the plurk object passed to the
								// edit constructor.
								mCurEditPlurk.setPlurkData(p);

								break;
							}
						}
						
						goBack();
					} else {
						Toast.makeText(getContext(), getContext().getString(R.string.plurk_write_edit_failed), Toast.LENGTH_SHORT).show();			
					}
				}
				break;
			case Constant.Task.RESPONSE_ADD:
				if (Constant.MSG.RESPONSE_ADD == msg.arg1) {
					Response response = (Response)msg.obj;
					
					boolean ret = (response != null);
					
					anim.stopIndeterminateAnimation();
					
					if (ret) {
						Toast.makeText(getContext(), getContext().getString(R.string.plurk_write_comment_success), Toast.LENGTH_SHORT).show();
						
						if (mCurFrom != null) {
							switch (mCurFrom) {
							case HOME:
							case USER_PLURKS:
								// Only the count is raised here; the response itself is not added
								// to any list.
								mCurResponsePlurk.setResponseCount(mCurResponsePlurk.getResponseCount() + 1);
								
								break;
							case RESPONSE:
								if (mCurResponses != null) {
									mCurResponses.addResponse(response, Constant.OWN_INFO);
								}
								break;
							}
						}
						
						goBack();
					} else {
						Toast.makeText(getContext(), getContext().getString(R.string.plurk_write_comment_failed), Toast.LENGTH_SHORT).show();;
					}
				}
				break;
			case Constant.Task.UPLOAD_PICTURE:
				if (Constant.MSG.UPLOAD_PICTURE == msg.arg1) {
					String thumb = (String)msg.obj;
					
					// A null result means there is no text to insert; the animation still stops.
					if (thumb != null) {
						insertText(thumb);
					}
					
					anim.stopIndeterminateAnimation();
				}
				
				break;
			case Constant.Task.GET_EMOTICONS:
				if (Constant.MSG.GET_EMOTICONS == msg.arg1) {
					PlurkEmoticons pe = (PlurkEmoticons)msg.obj;
					
					// Missing karma counts as 0 when choosing which emoticons are offered;
					// OWN_INFO must already be set.
					double karma = Constant.OWN_INFO.getKarma() != null ? Constant.OWN_INFO.getKarma() : 0;
					int recruited = Constant.OWN_INFO.getRecruited();
					
					mEmoticons = new Emoticons(pe.getEmoticonByKarma(
							karma, recruited), getContext());
					
					// Opens the popup at once, since this fetch starts from a tap on the
					// expression button.
					createEmoticonsPopup();
					
					anim.stopIndeterminateAnimation();
				}
				
				break;
			case Constant.Task.GET_CLIQUES:
				if (Constant.MSG.GET_CLIQUES == msg.arg1) {
					String[] cs = (String[])msg.obj;
					
					if (cs != null && cs.length > 0) {
						mCliques = cs;
						// Fresh tick array sized to the cliques, all false.
						mCliquesChoices = new boolean[cs.length];
						showCliquesChoicesDialog();
					} else {
						Toast.makeText(getContext(), getContext().getString(R.string.plurk_no_cliques), Toast.LENGTH_SHORT).show();
					}
					
					anim.stopIndeterminateAnimation();
				}
				
				break;
			case Constant.Task.GET_CLIQUE:
				if (Constant.MSG.GET_CLIQUE == msg.arg1) {
					List<UserInfo> users = (List<UserInfo>)msg.obj;
					
					if (users != null && users.size() > 0) {
						// Member ids 5 and 7 give "[5,7,", trimmed to "[5,7]"; with no members
						// mCurPrivacy is left unchanged.
						String limit_to = "[";
						
						for (UserInfo user : users) {
							limit_to += user.getId() + ",";
						}
						
						mCurPrivacy = limit_to.substring(0, limit_to.length() - 1) + "]";
					}
					
					anim.stopIndeterminateAnimation();
				}
				break;
			case Constant.Task.GET_ALL_FRIENDS:
				if (Constant.MSG.GET_ALL_FRIENDS == msg.arg1) {
					List<UserRelationship> friends = (List<UserRelationship>) msg.obj;
					
					// A null or empty list shows nothing and leaves mFriends as it was, so the
					// next friends pick fetches again.
					if (friends != null && friends.size() > 0) {
						mFriends = friends;
						showFriendsChoicesDialog();
					}
					
					anim.stopIndeterminateAnimation();
				}
				
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.plurk_top_btn_user:
			// Needs OWN_INFO for the id; without it the tap does nothing.
			if (Constant.OWN_INFO != null) {
				this.openNewUrl("mx://plurk?action=view&type=user&id="
						+ Constant.OWN_INFO.getId(), false);
			}
			break;
		case R.id.plurk_write_cancel:
			InputMethodManager im = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			
			im.hideSoftInputFromWindow(getWindowToken(), 0);
			
			if (canGoBack()) {
				goBack();
			}
			
			break;
		case R.id.plurk_write_send:
			// The whole edit-box text is sent as it is; the button is enabled only for 1 to 140
			// characters.
			String plurk = ((EditText)findViewById(R.id.plurk_write_edit)).getText().toString();
			
			anim.startIndeterminateAnimation();
			
			switch (mCurType) {
			case NEW:
				
				AsyncPlurkApi.getInstance(getContext()).plurkAdd(plurk, mCurQualifier, 
						mCurPrivacy, mReplyOptionChoice, Lang.en, mHandler, Constant.Task.PLURK_ADD);
				
				break;
			case REPLY:
				// Replies carry only the text and qualifier; privacy and comment options do not
				// apply.
				AsyncPlurkApi.getInstance(getContext()).responseAdd(
						mReplyId + "", plurk, mCurQualifier, 
						mHandler, Constant.Task.RESPONSE_ADD);
				break;
			case PRIVATE:
				// Private plurks are limited to the single uid from the query, not to mCurPrivacy.
				AsyncPlurkApi.getInstance(getContext()).plurkAdd(plurk, mCurQualifier, 
						"[" + mPrivateUid + "]", mReplyOptionChoice, Lang.en, mHandler, Constant.Task.PLURK_ADD);
				break;
			case EDIT:				
				// Edits send only the id, text and qualifier; changed privacy or comment options
				// are not sent.
				AsyncPlurkApi.getInstance(getContext()).plurkEdit(mCurEditPlurk.getPlurkId() + "", plurk,
						mCurQualifier, mHandler, Constant.Task.PLURK_EDIT);
				break;
			}
			
			
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	       
            imm.hideSoftInputFromWindow(this.getWindowToken(), 0); 
			
			break;
		case R.id.plurk_write_photo:
			showGetPhotoDialog();
			break;
		case R.id.plurk_write_privacy:
			showPrivacyDialog();
			break;
		case R.id.plurk_write_reply_option:
			showReplyOptionDialog();
			break;
		case R.id.plurk_write_expression:
			// If the emoticons are not loaded, they are fetched and the handler opens the popup.
			// If they are loaded but no popup exists, one is built. Otherwise the existing popup
			// is reopened.
			if (mEmoticons != null) {
				if (mPopup != null) {
					mPopup.show();
				} else {
					createEmoticonsPopup();
				}
			} else {
				anim.startIndeterminateAnimation();
				AsyncPlurkApi.getInstance(getContext()).getEmoticons(mHandler, Constant.Task.GET_EMOTICONS);
			}

			break;
		}
	}

	
	/**
	 * Item order must match the cases below: 0 local files, 1 camera, 2 photo effect. Each
	 * launches an activity, and an upload starts only when a TAKEN_PHOTO broadcast reaches
	 * onReceiveAction.
	 */
	private void showGetPhotoDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					getContext().startActivity(new Intent(getContext(), FileManagerActivity.class));
					break;
				case 1:
					Intent in = new Intent(getContext(), MxPlurkImageEffectActivity.class);
					in.setAction("take_photo");
					getContext().startActivity(in);
					break;
				case 2:
					Intent i = new Intent(getContext(), MxPlurkImageEffectActivity.class);
					i.setAction("photo_effect");
					getContext().startActivity(i);
					break;
				}

				dialog.dismiss();
			}
		};

		String[] menu = {
				getResources().getString(R.string.plurk_local_files),
				getResources().getString(R.string.plurk_camera),
				getResources().getString(R.string.plurk_photo_effect)
				};

		new AlertDialog.Builder(getContext()).setTitle(
				getResources().getString(R.string.plurk_photo_options)).setItems(menu,
				listener).setPositiveButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}
	
	/**
	 * Dialog positions are 0 All, 1 Friends, 2 None, and the current choice is preselected;
	 * picking an item stores it and closes the dialog.
	 */
	private void showReplyOptionDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					mReplyOptionChoice = CommentBy.All;
					break;
				case 1:
					mReplyOptionChoice = CommentBy.Friends;
					break;
				case 2:
					mReplyOptionChoice = CommentBy.None;
					break;
				}

				dialog.dismiss();
			}
		};

		String[] menu = getContext().getResources().getStringArray(R.array.plurk_comment_options);

		int pos = 0;

		switch (mReplyOptionChoice) {
		case All:
			pos = 0;
			break;
		case Friends:
			pos = 1;
			break;
		case None:
			pos = 2;
			break;
		}

		new AlertDialog.Builder(getContext()).setTitle(
				getResources().getString(R.string.plurk_comment_options)).setSingleChoiceItems(menu, pos,
				listener).setPositiveButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	private void showPrivacyDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The index is stored first, so it is preselected next time even when the cliques
				// or friends step that follows is cancelled or returns nothing.
				mCurPrivacyChoice = which;
				
				switch (which) {
				case 0:
					mCurPrivacy = null;
					break;
				case 1:
					mCurPrivacy = "[0]";
					break;
				case 2:
					// Cliques are fetched once; after that, mHandler's GET_CLIQUES case opens the
					// choice dialog.
					if (mCliques != null) {
						showCliquesChoicesDialog();
					} else {
						anim.startIndeterminateAnimation();
						AsyncPlurkApi.getInstance(getContext()).getCliques(
								mHandler, Constant.Task.GET_CLIQUES);	
					}
					
					break;
				case 3:
					if (mFriends != null) {
						showFriendsChoicesDialog();
					} else {
						anim.startIndeterminateAnimation();
						// The fetch uses OWN_INFO's id, so OWN_INFO must be set.
						AsyncPlurkApi.getInstance(getContext()).getAllFriends(
								Constant.OWN_INFO.getId() + "", mHandler, Constant.Task.GET_ALL_FRIENDS);
					}
					
					break;
				}

				dialog.dismiss();
			}
		};

		String[] menu = getContext().getResources().getStringArray(R.array.plurk_provicy_options);

		new AlertDialog.Builder(getContext()).setTitle(
				getContext().getString(R.string.plurk_private_options)).setSingleChoiceItems(menu, mCurPrivacyChoice,
				listener).setPositiveButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}
	
	/**
	 * Needs mEmoticons loaded. Picking an emoticon inserts its text at the cursor and dismisses
	 * the popup. The dialog is kept in mPopup so later taps reopen it instead of building a new
	 * one.
	 */
	private void createEmoticonsPopup() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		mEmoticons.getEmotionsView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						insertText(mEmoticons.getEmoticonsTextById(position));

						mPopup.dismiss();
					}
				});

		mPopup = builder.setView(mEmoticons.getEmotionsView()).show();
	}
	
	@Override
	public void afterActive() {
		super.afterActive();
		
		 ((MxToolBar)getActivity().findViewById(R.id.mx_tool_bar))
		 	.changeImageButtonState(3, 2);
	}
	
	@Override
	public void onReceiveAction(Context context, Intent intent) {
		// The "path" extra names the file to upload. The returned text arrives on Constant.Task.UPLOAD_PICTURE and is
		// inserted at the cursor.
		if (intent.getAction().equals("com.mx.garralia.plurk.action.TAKEN_PHOTO")) {
			// A missing path extra gives null, and new File(null) throws NullPointerException.
			String fn = intent.getStringExtra("path");
			
			anim.startIndeterminateAnimation();
			
			AsyncPlurkApi.getInstance(getContext()).uploadPicture(
					new File(fn), mHandler, Constant.Task.UPLOAD_PICTURE);
		}
	}
	
	/**
	 * Screen that opened the editor, taken from the from query parameter; it decides which list a
	 * successful send updates.
	 */
	enum FromType {
		HOME, RESPONSE, PROFILE, USER_PLURKS
	}
	
	/**
	 * Send mode from the type query parameter; it picks the API call in onClick and the title in
	 * getTitle.
	 */
	enum WriteType {
		NEW, REPLY, PRIVATE, EDIT
	}
}
