package com.jalrovo.proj;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.jalrovo.proj.databinding.ActivityHomeBinding;

/**
 * The app's binding mapper, as the data-binding build would generate it: activity_home is its one
 * binding layout and homeVm (1) its one variable.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        return layoutId == R.layout.activity_home ? new ActivityHomeBinding(component, view) : null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return "layout/activity_home_0".equals(tag) ? R.layout.activity_home : 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return id == 0 ? "_all" : id == ActivityHomeBinding.BR_HOME_VM ? "homeVm" : null;
    }
}
