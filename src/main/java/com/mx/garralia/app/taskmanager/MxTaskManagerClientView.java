/*
 * Lists running app processes as a browser client view. reload asks ActivityManager for the
 * processes, turns each into a Task with its package, label, icon and memory, and refills
 * TaskAdapter with change notices held back until the end. The tap dialog and the long-press menu
 * both hand a command id to operate; the dialog's index is mapped through OPERATIONS first.
 * Stopping an app reloads the list, and any URL loaded here just triggers a reload.
 */
package com.mx.garralia.app.taskmanager;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.BrowserClientViewListener;
import com.mx.garralia.MxBrowserClientView;
import com.mx.garralia.app.plurk.R;
import com.mx.braretro.MxActivity;
import com.mx.braretro.MxContextMenu;
import com.mx.braretro.MxListView;
import com.mx.braretro.MxMenuInflater;
import com.mx.braretro.MxMenuItem;

import java.util.List;

/**
 * mx://task, the running applications. A tap offers the operations of R.array.menu_task_operation,
 * a long press the same ones as a menu: switch to the app, stop it, show its details, uninstall
 * it.
 */
public class MxTaskManagerClientView extends MxBrowserClientView {

    /** The commands of R.array.menu_task_operation, in its order. */
    private static final int[] OPERATIONS = { R.id.task_switch_to, R.id.task_kill, R.id.task_see_detail,
            R.id.task_uninstall, R.id.task_cancle };

    private final MxListView mListView;
    private final TaskAdapter mAdapter;

    public MxTaskManagerClientView(MxActivity<?> activity, BrowserClientViewListener listener) {
        super(activity, listener, FLAG_SUPPORT_REFERSH);
        View.inflate(activity, R.layout.taskmanager_main, this);
        mListView = (MxListView) findViewById(R.id.taskmanager_listview);
        mAdapter = new TaskAdapter(activity);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // getItem runs again when the choice is made, so it reads whatever task holds that
                // position at that moment.
                new AlertDialog.Builder(getContext()).setTitle(mAdapter.getItem(position).label)
                        .setItems(R.array.menu_task_operation, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the index into R.array.menu_task_operation, so
                                // OPERATIONS must match its order and length, or the wrong command
                                // runs or an ArrayIndexOutOfBoundsException is thrown.
                                operate(OPERATIONS[which], mAdapter.getItem(position));
                            }
                        }).show();
            }
        });
        mListView.setMxContextMenuListener(new MxContextMenu.MxContextMenuListener() {
            public boolean onCreateMxContextMenu(MxContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Returning true lets the menu inflated from taskmanager_contextmenu be shown.
                new MxMenuInflater(getContext()).inflate(R.xml.taskmanager_contextmenu, menu);
                return true;
            }

            public void onMxMenuItemClick(MxMenuItem item, ContextMenu.ContextMenuInfo menuInfo) {
                int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
                // The menu's command ids must be the R.id.task_* values for operate to act; any
                // other id falls to its default and does nothing.
                operate(item.getCommandId(), mAdapter.getItem(position));
            }
        });
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.taskmanager_tab_name);
    }

    @Override
    protected void doLoadUrl(String url) {
        reload();
    }

    /** Reads the running applications again. */
    @Override
    public void reload() {
        notifyLoadStart();
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = getContext().getPackageManager();
        // With notices off, clear and each add do not redraw; the single notifyDataSetChanged at
        // the end redraws once and also turns ArrayAdapter's automatic notices back on.
        mAdapter.setNotifyOnChange(false);
        mAdapter.clear();
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // getRunningAppProcesses can return null, which leaves the list empty.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                // A process with no package is skipped, and a process shared by several packages
                // is shown once, under its first package.
                if (p.pkgList == null || p.pkgList.length == 0) {
                    continue;
                }
                Task task = new Task();
                task.packageName = p.pkgList[0];
                try {
                    // When the package cannot be found, the label falls back to the process name
                    // and the icon stays null, so the row draws default_icon.
                    ApplicationInfo ai = pm.getApplicationInfo(task.packageName, 0);
                    task.label = pm.getApplicationLabel(ai);
                    task.icon = pm.getApplicationIcon(ai);
                } catch (PackageManager.NameNotFoundException e) {
                    task.label = p.processName;
                }
                android.os.Debug.MemoryInfo[] mem = am.getProcessMemoryInfo(new int[] { p.pid });
                // getTotalPss is in kilobytes; times 1024L gives bytes for formatFileSize, e.g.
                // 20480 kB becomes 20971520 bytes, shown as about 20 MB. Missing memory info
                // counts as 0.
                task.memory = mem != null && mem.length > 0 ? mem[0].getTotalPss() * 1024L : 0;
                mAdapter.add(task);
            }
        }
        mAdapter.notifyDataSetChanged();
        notifyLoadFinish();
    }

    private void operate(int command, Task task) {
        Context c = getContext();
        switch (command) {
            case R.id.task_switch_to: {
                // A package with no launcher activity gives null, and the choice then does
                // nothing.
                Intent intent = c.getPackageManager().getLaunchIntentForPackage(task.packageName);
                if (intent != null) {
                    c.startActivity(intent);
                }
                break;
            }
            case R.id.task_kill: {
                ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
                // The list is read again afterwards so a stopped process drops out of it.
                am.killBackgroundProcesses(task.packageName);
                reload();
                break;
            }
            case R.id.task_see_detail:
                c.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"
                        + task.packageName)));
                break;
            case R.id.task_uninstall:
                // ACTION_DELETE with a package: URI hands the uninstall to the system, which asks
                // the user to confirm.
                c.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + task.packageName)));
                break;
            // Cancel and any unknown command do nothing.
            case R.id.task_cancle:
            default:
                break;
        }
    }

    /**
     * One row's data; memory is in bytes, and icon is null when the package could not be found.
     */
    private static class Task {
        String packageName;
        CharSequence label;
        Drawable icon;
        long memory;
    }

    private class TaskAdapter extends ArrayAdapter<Task> {

        TaskAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A reused row is not inflated again; every field is set again below, including the
            // fallback icon, so nothing from the previous task stays behind.
            View view = convertView != null ? convertView : View.inflate(getContext(), R.layout.taskmanager_list, null);
            Task task = getItem(position);
            ImageView icon = (ImageView) view.findViewById(R.id.task_manager_list_icon);
            if (task.icon != null) {
                icon.setImageDrawable(task.icon);
            } else {
                icon.setImageResource(R.drawable.default_icon);
            }
            ((TextView) view.findViewById(R.id.task_manager_list_name)).setText(task.label);
            ((TextView) view.findViewById(R.id.task_manager_list_size)).setText(Formatter.formatFileSize(
                    getContext(), task.memory));
            return view;
        }
    }
}
