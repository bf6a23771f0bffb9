package com.mx.garralia.app.plurk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.mx.garralia.AddressPanel;
import com.mx.garralia.BrowserClientViewListener;
import com.mx.garralia.MxBrowserClientView;
import com.mx.garralia.MxSearchSuggestionProvider;
import com.mx.braretro.MxActivity;
import com.mx.braretro.MxToolBar;
import com.mx.utils.StringUtils;

public class MxPlurkClientView extends MxBrowserClientView {
    /**
     * Static, so every instance shares it. It holds the last index tapped in either the unread
     * filter dialog or the search choice dialog, and it preselects the item when either dialog
     * opens.
     */
    private static int mCurChoice = 0;
    /**
     * Static search type for plain keywords typed into the search box. Only showChoiceDialog
     * changes it, and it starts as PLURK.
     */
    private static MxPlurkSearchClientView.SearchType mCurSearchType = MxPlurkSearchClientView.SearchType.PLURK;
    /**
     * Command id given to the toolbar button in setupToolsBarButton and matched in handleCommand.
     */
    public static final int EVENT_PLURK_MORE = 32769;
    /**
     * A refresh requested while the view is not active. afterActive runs it and clears the flag.
     */
    private boolean mNeedsNotifyDataChanged;

    public MxPlurkClientView(MxActivity<?> context, BrowserClientViewListener listener) {
        super(context, listener);

    }
    public MxPlurkClientView(MxActivity<?> context, BrowserClientViewListener listener, int layoutRes) {
        super(context, listener, layoutRes);
    }

    @Override
    protected void doLoadUrl(String url) {
    }
    
    @Override
    public void afterActive() {
        super.afterActive();
        setupToolsBarButton();
        if (mNeedsNotifyDataChanged) {
            notifyDataChanged();
            mNeedsNotifyDataChanged = false;
        }
        setFocusableInTouchMode(true);
    }
   
    public void setNeedsNotifyDataChanged(boolean needs) {
        mNeedsNotifyDataChanged = needs;
    }
  
    public boolean getNeedsNotifyDataChanged() {
        return mNeedsNotifyDataChanged;
    }
    
    /**
     * Hook with no behaviour here. afterActive calls it when the refresh flag is set.
     */
    protected void notifyDataChanged() {}
    
    @Override
    public boolean handleCommand(int commandid, View view) {
        boolean isHandled = true;
        switch (commandid) {
        case EVENT_PLURK_MORE:            
            showMoreDialog();
            break;            
        default:
            isHandled = false;
        }
        return isHandled;
    }
    private void showMoreDialog() {
        CharSequence[] menu = getContext().getResources().getTextArray(R.array.plurk_more);
        

        DialogInterface.OnClickListener selectListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without the signed-in user's info there is no id to build the URL from, so the
                // menu just closes.
                if (Constant.OWN_INFO == null) {
                    dialog.dismiss();
                    return;
                }
                switch (which) {
                case 0:
                    showUnreadFilterDialog();
                    break;
                case 1: {
                    String title = getContext().getString(R.string.plurk_my_plurks);
                    // Only this entry adds a title parameter, taken from the plurk_my_plurks
                    // string.
                    openNewUrl("mx://plurk?action=view&type=user_plurks&what=plurks&id="
                            + Constant.OWN_INFO.getId() + "&title=" + title,false);
                }
                    break;
                case 2:
                    openNewUrl("mx://plurk?action=view&type=user_plurks&what=privates&id="
                            + Constant.OWN_INFO.getId(),false);
                    break;
                case 3:
                    openNewUrl("mx://plurk?action=view&type=user_plurks&what=replied&id="
                            + Constant.OWN_INFO.getId(),false);
                    break;
                case 4:
                    openNewUrl("mx://plurk?action=view&type=user_plurks&what=favorities&id="
                            + Constant.OWN_INFO.getId(),false);
                    break;
                default:
                }               
                
                
                dialog.dismiss();
            }
        };
        new AlertDialog.Builder(getContext())
                .setTitle(getContext().getString(R.string.plurk_options))
                .setItems(menu, selectListener)
                .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
       
      
    }
    
    /**
     * Tapping an item stores it in the static mCurChoice, opens that filter at once and closes the
     * dialog. The OK button applies whatever mCurChoice already holds.
     */
    private void showUnreadFilterDialog() {
        CharSequence[] menu = getContext().getResources().getTextArray(R.array.plurk_unread);
        DialogInterface.OnClickListener selectListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mCurChoice = which;
                handleUreadFilterChoice();                
                dialog.dismiss();
            }
        };
        
        new AlertDialog.Builder(getContext())
                .setTitle(getContext().getString(R.string.plurk_unread_filter))
                .setSingleChoiceItems(menu, mCurChoice, selectListener)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleUreadFilterChoice();                        
                    }
                })
                .show();
        
    }
    /**
     * Maps mCurChoice 0 to 4 onto the filters all, my, private, responded and favorite. Any other
     * value opens nothing, and nothing opens while OWN_INFO is null. For example, choice 3 with id
     * 42 ends in "&id=42&filter=responded".
     */
    private void handleUreadFilterChoice() {
        if (Constant.OWN_INFO == null) {
            return;
        }
        switch (mCurChoice) {
        case 0:
            openNewUrl("mx://plurk?action=view&type=user_plurks&what=unread&id="
                    + Constant.OWN_INFO.getId() + "&filter=all",false);
            break;
        case 1:
            openNewUrl("mx://plurk?action=view&type=user_plurks&what=unread&id="
                    + Constant.OWN_INFO.getId() + "&filter=my",false);
            break;
        case 2:
            openNewUrl("mx://plurk?action=view&type=user_plurks&what=unread&id="
                    + Constant.OWN_INFO.getId() + "&filter=private",false);
            break;
        case 3:
            openNewUrl("mx://plurk?action=view&type=user_plurks&what=unread&id="
                    + Constant.OWN_INFO.getId() + "&filter=responded",false);
            break;
        case 4:
            openNewUrl("mx://plurk?action=view&type=user_plurks&what=unread&id="
                    + Constant.OWN_INFO.getId() + "&filter=favorite",false);
            break;
        }
    }
    @SuppressWarnings("unused")
    private void showChoiceDialog() {
        final String[] menu = { getContext().getString(R.string.plurk_search_plurks),
                getContext().getString(R.string.plurk_search_users) };

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mCurChoice = which;
                switch (which) {
                case 0:
                    mCurSearchType = MxPlurkSearchClientView.SearchType.PLURK;
                    break;
                case 1:
                    mCurSearchType = MxPlurkSearchClientView.SearchType.USER;
                    break;
                default:
                }
                changeAddressPanel(menu[which]);
                dialog.dismiss();
            }
        };
        
        new AlertDialog.Builder(getContext())
                .setTitle(getContext().getString(R.string.plurk_search_options))
                .setSingleChoiceItems(menu, mCurChoice, clickListener)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changeAddressPanel(menu[mCurChoice]);                        
                    }
                })
                .show();
    }
    /**
     * Casts the activity's search component to AddressPanel. It shows the panel, sets the hint,
     * clears any typed text, then switches the panel to state 3.
     */
    public void changeAddressPanel(String searchHint) {
        AddressPanel ap = (AddressPanel)getActivity().getSearchComponentView();
        ap.setVisibility(View.VISIBLE);
        ap.setHintText(searchHint);
        ap.setText(null);
        ap.changeState(3);
    }
        
    /**
     * Puts the "more" button in slot 4 of the activity toolbar with this view as listener, so taps
     * return through handleCommand. It then sets state 3 on that slot; the login subclass uses
     * state 2.
     */
    protected void setupToolsBarButton() {
        MxToolBar toolBar = (MxToolBar) getActivity().findViewById(R.id.mx_tool_bar);
        toolBar.setImageButton(4,
                EVENT_PLURK_MORE, R.drawable.plurk_tb_btn_plurk, R.drawable.tb_btn_bg,
                this);
        toolBar.changeImageButtonState(4, 3);
    }
    
    @Override
    public boolean consumeUrl(CharSequence keyword) {
        // Plain URLs are left to the browser (false); other input opens a plurk search
        boolean isConsume = true;
        if (keyword != null && !"".equals(keyword)) {
            if (!keyword.toString().startsWith("plurk://search")
                    && StringUtils.URL_PATTERN.matcher(keyword).matches()) {
                isConsume = false;
            } else {
                if (keyword.toString().startsWith("plurk://search")) {
                    MxPlurkSearchClientView view = new MxPlurkSearchClientView(getActivity(),
                            getClientViewListener(), keyword.toString());
                    getActivity().getViewManager().activeClientView(view);
                } else {
                    MxPlurkSearchClientView view = new MxPlurkSearchClientView(getActivity(),
                            getClientViewListener(), keyword.toString(), mCurSearchType);
                    getActivity().getViewManager().activeClientView(view);
                }

            }
        }
        return isConsume;
    }

    @Override
    public void onActive() {
        MxSearchSuggestionProvider.getInstance().registerProvider("plurk://search",
                new MxPlurkSearchSuggestionProvider(getContext()));
        MxSearchSuggestionProvider.getInstance().setCurrentProvider("plurk://search");
    }
}
