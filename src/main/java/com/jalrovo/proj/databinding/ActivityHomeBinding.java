/*
 * Tracks pending work in mDirtyFlags, where bits 0 to 2 mark changes to the three LiveData fields
 * and bit 3 marks a new view model. Setters and field callbacks set bits and request a rebind.
 * executeBindings clears every bit, then rereads all values and registers each LiveData again, so
 * any single change refreshes all four views.
 */
package com.jalrovo.proj.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import com.jalrovo.proj.R;
import com.jalrovo.proj.viewmodel.HomeViewModel;

/**
 * The binding of activity_home, written as the data-binding build would generate it. It does what
 * the layout's expressions say: tvConnectStatus reads Connected/Disconnected from isConnected,
 * layoutStatus shows unless isWarnStatus and layoutWarn only then, and tvTiming offers the timer
 * opposite to isDeviceOn. With a lifecycle owner set, the views follow each LiveData change.
 */
public class ActivityHomeBinding extends ViewDataBinding {
    public static final int BR_HOME_VM = 1;

    private static final int FIELD_CONNECTED = 0;
    private static final int FIELD_WARN = 1;
    private static final int FIELD_DEVICE_ON = 2;
    /**
     * The next bit after the three field bits.
     */
    private static final long DIRTY_HOME_VM = 1L << 3;

    private final TextView tvConnectStatus;
    private final TextView tvTiming;
    private final View layoutStatus;
    private final View layoutWarn;

    private HomeViewModel mHomeVm;
    private long mDirtyFlags;

    public ActivityHomeBinding(DataBindingComponent bindingComponent, View root) {
        // 3 is the number of observed local fields, the ids 0 to 2 above.
        super(bindingComponent, root, 3);
        tvConnectStatus = root.findViewById(R.id.tvConnectStatus);
        tvTiming = root.findViewById(R.id.tvTiming);
        layoutStatus = root.findViewById(R.id.layoutStatus);
        layoutWarn = root.findViewById(R.id.layoutWarn);
        setRootTag(root);
        // Marks everything dirty, so the first bind fills every view.
        invalidateAll();
    }

    public HomeViewModel getHomeVm() {
        return mHomeVm;
    }

    public void setHomeVm(HomeViewModel homeVm) {
        mHomeVm = homeVm;
        synchronized (this) {
            mDirtyFlags |= DIRTY_HOME_VM;
        }
        notifyPropertyChanged(BR_HOME_VM);
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId != BR_HOME_VM) {
            // False tells the caller that this binding has no such variable.
            return false;
        }
        setHomeVm((HomeViewModel) variable);
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        synchronized (this) {
            mDirtyFlags |= 1L << localFieldId;
        }
        // Any change to an observed field causes a rebind; the bit comes from the local id, so a
        // change to isWarnStatus sets 1L << 1.
        return true;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // (8 << 1) - 1 = 15 sets bits 0 to 3, which covers every field plus the view model.
            mDirtyFlags = (DIRTY_HOME_VM << 1) - 1;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Cleared before the values are read, so a change that arrives during binding sets a
            // bit again and is not lost.
            mDirtyFlags = 0;
        }
        HomeViewModel homeVm = mHomeVm;
        // With no view model, each value reads as false: home_disconnected shows, the status
        // layout is visible, and the timer text is home_timing_on.
        boolean connected = isTrue(FIELD_CONNECTED, homeVm == null ? null : homeVm.isConnected());
        boolean warn = isTrue(FIELD_WARN, homeVm == null ? null : homeVm.isWarnStatus());
        boolean deviceOn = isTrue(FIELD_DEVICE_ON, homeVm == null ? null : homeVm.isDeviceOn());

        tvConnectStatus.setText(connected ? R.string.home_connected : R.string.home_disconnected);
        layoutStatus.setVisibility(warn ? View.GONE : View.VISIBLE);
        layoutWarn.setVisibility(warn ? View.VISIBLE : View.GONE);
        tvTiming.setText(deviceOn ? R.string.home_timing_off : R.string.home_timing_on);
    }

    /**
     * Observes liveData as the given field and reads its value, null counting as false.
     */
    private boolean isTrue(int localFieldId, LiveData<Boolean> liveData) {
        // Registering on every bind keeps the observed LiveData in step with the current view
        // model.
        updateLiveDataRegistration(localFieldId, liveData);
        return liveData != null && Boolean.TRUE.equals(liveData.getValue());
    }
}
