/*
 * Lists, sorted by name, the concrete classes in the app's own dex file whose names start with the
 * target package plus a dot, that can be assigned to the chosen super class and are not on the
 * ignore list. The setters must run before loadTestList, which reads them when it builds the list.
 * Each tap passes the tapped row's class name to onloadTestClass, which a subclass overrides to
 * act on it.
 */
package com.mx.garralia.clientviews;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.mx.braretro.MxListView;
import com.mx.utils.Log;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;

import dalvik.system.DexFile;

/**
 * Developer list of the classes in this app's code, under a package, that extend a given class
 * and are not on the ignore list. A tap hands the class name to onloadTestClass.
 */
@SuppressWarnings("deprecation")
public class BrowserClientViewListView extends MxListView {

    private static final String LOGTAG = "BrowserClientViewListView";

    private String mTargetPackage = "";
    private Class<?> mSuper = Object.class;
    private final HashSet<String> mIgnoreList = new HashSet<String>();
    private final ArrayAdapter<String> mAdapter;

    public BrowserClientViewListView(Context context) {
        super(context);
        mAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        setAdapter(mAdapter);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds plain class names, so the tapped position maps straight to the
                // name shown in that row.
                onloadTestClass(mAdapter.getItem(position));
            }
        });
    }

    public void setTestTargetPackage(String packageName) {
        mTargetPackage = packageName;
    }

    public void setTestSuper(Class<?> superClass) {
        mSuper = superClass;
    }

    public void addToIgnoreList(String className) {
        mIgnoreList.add(className);
    }

    /**
     * Fills the list from the app's dex file.
     */
    public void loadTestList() {
        List<String> names = new ArrayList<String>();
        try {
            DexFile dex = new DexFile(getContext().getPackageCodePath());
            ClassLoader loader = getContext().getClassLoader();
            for (Enumeration<String> e = dex.entries(); e.hasMoreElements();) {
                String name = e.nextElement();
                // Appending the dot keeps out a sibling package that only shares the prefix, while
                // classes in subpackages still match.
                if (!name.startsWith(mTargetPackage + ".") || mIgnoreList.contains(name)) {
                    continue;
                }
                try {
                    // Loading with initialize set to false checks the type without running any
                    // static initializer of the class.
                    Class<?> c = Class.forName(name, false, loader);
                    // The super class itself passes when it is not abstract; interfaces carry the
                    // abstract modifier and are dropped.
                    if (mSuper.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers())) {
                        names.add(name);
                    }
                } catch (ClassNotFoundException ex) {
                    Log.w(LOGTAG, ex);
                } catch (LinkageError ex) {
                    Log.w(LOGTAG, ex);
                }
            }
            dex.close();
        } catch (IOException e) {
            Log.w(LOGTAG, e);
        }
        Collections.sort(names);
        // Notification is off while rows are replaced, so the list redraws once, at
        // notifyDataSetChanged, instead of on each add.
        mAdapter.setNotifyOnChange(false);
        mAdapter.clear();
        for (String name : names) {
            mAdapter.add(name);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A class in the list was tapped; the index view overrides this to open it.
     */
    public void onloadTestClass(String className) {
        Log.i(LOGTAG, "tapped " + className);
    }
}
