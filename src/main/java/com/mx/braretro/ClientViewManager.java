/*
 * Keeps client views in ordered groups and tracks which group is active; each group is a
 * back/forward history with a current index. Activating a view pushes it onto the active group's
 * history, dropping and destroying any forward entries, or creates a first group when none is
 * active. Every shown view passes through setActivityView, which hands it to the container and
 * then tells the change listener. Navigation moves a group's current index or the manager's active
 * group id and shows the result the same way. Removals destroy views and shift the indexes so they
 * keep pointing at the same entry where possible.
 */
package com.mx.braretro;

import android.os.Bundle;

import java.util.ArrayList;

public class ClientViewManager<T extends ClientView> {
    /**
     * Told about each view right after it is added to the container.
     */
    public interface ClientViewChangeListener {
        public void onClientViewChange(ClientView newView);
    }

    /**
     * Called for every shown view without a null check, so the constructor must receive a listener
     * before any view becomes active.
     */
    private ClientViewChangeListener mClientViewListener = null;

    @SuppressWarnings("unchecked")
    private ArrayList<ClientViewGroup> mGroups = new ArrayList<ClientViewGroup>(3);

    /**
     * Index into mGroups of the active group, or -1 for none; createNewGroup and removeGroup shift
     * it when groups are inserted or removed before it.
     */
    private int mActiveGroupId = -1;

    private ClientViewContainer mClientViewContainer = null;

    /**
     * One back/forward history: mCurrentIndex points at the shown entry (-1 when empty), and
     * entries after it are forward history.
     */
    public class ClientViewGroup {
        int mCurrentIndex = -1;

        @SuppressWarnings("unchecked")
        ArrayList<T> mClientViews = new ArrayList<T>();

        private Bundle mSavedState;

        /**
         * Returns the live list, so changes made by a caller affect this group's navigation
         * directly.
         */
        public ArrayList<T> getBackForwardList() {
            return mClientViews;
        }

        public int getCurrentIndex() {
            return mCurrentIndex;
        }

        public boolean canGoBack() {
            return mCurrentIndex > 0;
        }

        public boolean canForward() {
            return mCurrentIndex < mClientViews.size() - 1;
        }

        /**
         * A new view becomes the entry after the current one. With [A,B,C] at index 0, adding D
         * moves the index to 1, removes and destroys C and then B, and appends D, giving [A,D]. A
         * view already present just becomes current, with no reordering. The view is shown only
         * when aActive is true.
         */
        public void addView(T clientView, boolean aActive) {
            int pos = mClientViews.indexOf(clientView);
            if (pos < 0) {
                mCurrentIndex++;
                int size = mClientViews.size();
                // An index equal to the size means the old current entry was last, so there is no
                // forward history to drop.
                if (mCurrentIndex != size) {
                    // Removes from the end downward so the lower indexes still to be visited stay
                    // valid.
                    for (int i = size - 1; i >= mCurrentIndex; i--) {
                        T cv = (T) mClientViews.remove(i);
                        cv.destory();
                    }
                }
                mClientViews.add(clientView);
            } else
                mCurrentIndex = pos;
            if (aActive) {
                setActivityView(clientView);
            }
        }

        /**
         * Removes and destroys the view if present, without touching the container or the
         * listener.
         */
        public void removeView(T clientView) {
            int pos = mClientViews.indexOf(clientView);
            if (pos >= 0) {
                mClientViews.remove(pos);
                // With [A,B,C] at index 2, removing A gives [B,C] at index 1, still on C; removing
                // the current entry itself moves the index to the entry before it.
                if (pos <= mCurrentIndex) {
                    mCurrentIndex--;
                }
                clientView.destory();
            }
        }

        /**
         * Moves the current entry without showing it; the valid range is 0 to size-1, so an empty
         * group always throws.
         */
        public void setCurrentIndex(int index) {
            if (index < 0 || index > mClientViews.size() - 1)
                throw new IllegalStateException(" ClientViewGroup invalid index:" + index);
            mCurrentIndex = index;
        }

        boolean inThisGroup(T clientView) {
            return (mClientViews.indexOf(clientView) < 0) ? false : true;
        }

        /**
         * Null when the group is empty or the index is outside the list.
         */
        public T getActiveClientView() {
            return mCurrentIndex >= 0 && mCurrentIndex < mClientViews.size() ? mClientViews.get(mCurrentIndex)
                    : null;
        }

        /**
         * With stackFromClear the whole history is destroyed first, so the view becomes the only
         * entry, at index 0.
         */
        void activeClientView(T aClientView, boolean stackFromClear) {
            if (stackFromClear) {
                destory();
            }
            activeClientView(aClientView);
        }

        void activeClientView(T aClientView) {
            addView(aClientView, true);
        }

        /**
         * Takes the view off the container before destroying it and removing it from the list;
         * nothing new is shown here.
         */
        void deActiveClientView(T aClientView) {
            mClientViewContainer.removeClientView(aClientView);
            int pos = mClientViews.indexOf(aClientView);
            if (pos <= mCurrentIndex) {
                mCurrentIndex--;
            }
            aClientView.destory();
            mClientViews.remove(aClientView);
        }

        /**
         * Steps back one entry and shows it; does nothing at index 0.
         */
        public void goBack() {
            if (canGoBack()) {
                T v = (T) mClientViews.get(--mCurrentIndex);
                setActivityView(v);
            }
        }

        public void goForward() {
            if (canForward()) {
                T v = (T) mClientViews.get(++mCurrentIndex);
                setActivityView(v);
            }
        }

        /**
         * Destroys every view from the front and resets the index to -1; the group itself stays in
         * the manager's list.
         */
        public void destory() {
            while (!mClientViews.isEmpty()) {
                ClientView v = mClientViews.remove(0);
                v.destory();
            }
            mCurrentIndex = -1;
        }
    }

    public ClientViewManager(ClientViewContainer container, ClientViewChangeListener clientViewListener) {
        this.mClientViewContainer = container;
        this.mClientViewListener = clientViewListener;
    }

    /**
     * Appends the new group after all existing ones.
     */
    public ClientViewGroup createNewGroup(T clientView, boolean active) {
        int index = mGroups.size();
        return createNewGroup(clientView, active, index);
    }

    /**
     * Inserts an empty group at index, shifting later groups up. When active, the group becomes
     * the active one and the view is activated through it, which shows the view. Otherwise the
     * active id moves up when the insert lands at or before it (active 1, insert at 0 gives active
     * 2), and the view is added but not shown.
     */
    public ClientViewGroup createNewGroup(T clientView, boolean active, int index) {
        ClientViewGroup newGroup = new ClientViewGroup();
        mGroups.add(index, newGroup);
        if (active) {
            mActiveGroupId = index;
            activeClientView(clientView);
        } else {
            if (mActiveGroupId >= index) {
                mActiveGroupId++;
            }
            newGroup.addView(clientView, false);
        }
        return newGroup;
    }

    public ClientViewGroup createNewGroup(T clientView) {
        return createNewGroup(clientView, true);
    }

    /**
     * Picks the next active group before removing: none if this was the only group, the new first
     * group when index 0 goes, or the group just before the removed one when it was at or before
     * the active id. For example, with [G0,G1,G2] and G2 active, removing G1 sets the id to 0 and
     * shows G0. An empty list makes this a no-op.
     */
    public void removeGroup(int groupIndex) {
        if (mGroups.size() > 0) {
            if (groupIndex < 0 || groupIndex >= mGroups.size())
                throw new IllegalStateException("invalid groud index[" + groupIndex + "]");
            if (mGroups.size() == 1) {
                mActiveGroupId = -1;
            } else if (groupIndex == 0) {
                mActiveGroupId = 0;
            } else if (groupIndex <= mActiveGroupId) {
                mActiveGroupId = groupIndex - 1;
            }
            ClientViewGroup group = mGroups.remove(groupIndex);
            group.destory();

            // Re-shows the chosen group's current view; setActiveGroup throws if that group holds
            // no views.
            if (mActiveGroupId >= 0 && mActiveGroupId < mGroups.size()) {
                setActiveGroup(mActiveGroupId);
            }
        }
    }

    public ClientViewGroup getActiveGroup() {
        return mActiveGroupId == -1 ? null : mGroups.get(mActiveGroupId);
    }

    /**
     * Null when there are no groups; with groups present, an active id outside the list throws
     * rather than returning null.
     */
    public T getActiveClientView() {
        T clientView = null;
        if (mGroups.size() > 0) {
            if (mActiveGroupId < 0 || mActiveGroupId >= mGroups.size())
                throw new IllegalStateException("invalid activite groud id [" + mActiveGroupId + "]");
            ClientViewGroup group = mGroups.get(mActiveGroupId);
            clientView = group.getActiveClientView();
        }
        return clientView;
    }

    /**
     * setActivityView runs before the id is updated, so a listener calling getActiveGroup during
     * the callback still sees the previous group.
     */
    public void setActiveGroup(ClientViewGroup group) {
        int pos = mGroups.indexOf(group);
        T view = group.getActiveClientView();
        if (view == null)
            throw new IllegalStateException("client view group not bind any view");
        setActivityView(view);
        mActiveGroupId = pos;
    }

    /**
     * The container receives the view first, then the listener is told.
     */
    private void setActivityView(T view) {
        mClientViewContainer.addClientView(view);
        mClientViewListener.onClientViewChange(view);
    }

    public void setActiveGroup(int index) {
        if (index < 0 || index > mGroups.size() - 1)
            throw new IllegalStateException("specify groud id not exist [" + index + "]");
        ClientViewGroup group = mGroups.get(index);
        setActiveGroup(group);
    }

    public void activeClientView(T aClientView) {
        activeClientView(aClientView, false);
    }

    /**
     * With no active group, a new group holding just this view is appended and made active, and
     * stackFromClear has no effect.
     */
    public void activeClientView(T aClientView, boolean stackFromClear) {
        ClientViewGroup group = getActiveGroup();
        if (group != null)
            group.activeClientView(aClientView, stackFromClear);
        else {
            createNewGroup(aClientView);
            // Matches the id createNewGroup already set, because the group was appended last.
            mActiveGroupId = mGroups.size() - 1;
        }
    }

    /**
     * Does nothing when no group is active.
     */
    public void deActiveClientView(T aClientView) {
        ClientViewGroup group = getActiveGroup();
        if (group != null) {
            group.deActiveClientView(aClientView);
        }
    }

    /**
     * Compares by identity with the active group's current view.
     */
    public boolean isActiveClientView(T aClientView) {
        ClientViewGroup group = getActiveGroup();
        return (group != null && group.getActiveClientView() == aClientView) ? true : false;
    }

    public int getCountGroups() {
        return mGroups.size();
    }

    /**
     * Returns null instead of throwing for an out-of-range index, including -1.
     */
    public ClientViewGroup getGroup(int index) {
        if (index >= 0 && index < mGroups.size()) {
            return mGroups.get(index);
        }
        return null;
    }

    public int getActiviteGroupId() {
        return mActiveGroupId;
    }

    /**
     * Linear search returning the first group that holds the view, or -1; getGroupByClientView
     * turns -1 into null through getGroup.
     */
    @SuppressWarnings("unchecked")
    public int getGroupIndexByClientView(T view) {
        for (int i = 0; i < mGroups.size(); i++) {
            ClientViewManager<T>.ClientViewGroup grp = (ClientViewGroup) mGroups.get(i);
            if (grp.inThisGroup(view)) {
                return i;
            }
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    public ClientViewGroup getGroupByClientView(T view) {
        return getGroup(getGroupIndexByClientView(view));
    }

    /**
     * Unlike getGroup, this throws for a bad index; it returns null for an empty group.
     */
    @SuppressWarnings("unchecked")
    public T getGroupActiveView(int groupIndex) {
        if (groupIndex < 0 || groupIndex >= mGroups.size()) {
            throw new IllegalStateException("invalid groud index[" + groupIndex + "]");
        }
        ClientViewGroup group = getGroup(groupIndex);
        return group.getActiveClientView();
    }

    @SuppressWarnings("unchecked")
    public boolean isActiveViewInGroup(int groupIndex, T view) {
        T v = getGroupActiveView(groupIndex);
        return (v == view) ? true : false;
    }

    public boolean restoreState(Bundle state) {
        return false;
    }

    void saveState(Bundle outState) {
    }

    /**
     * Destroys the views in every group but leaves the groups and the active id in place.
     */
    public void destory() {
        for (int index = 0; index < mGroups.size(); index++) {
            mGroups.get(index).destory();
        }
    }
}
