/*
 * Observable data-binding model for a user name and page title; each setter stores the value, then
 * notifies listeners with a fixed field id.
 */
package com.jalrovo.proj.model

import androidx.databinding.BaseObservable
import androidx.databinding.Bindable

class MainModel(_user: String, _title: String = "首页") : BaseObservable() {

    // 数据绑定属性 id
    @get:Bindable
    var user: String = _user
        set(value) {
            field = value
            // The id passed must be this property's binding field id.
            notifyPropertyChanged(4)
        }

    @get:Bindable
    var title: String = _title
        set(value) {
            field = value
            notifyPropertyChanged(3)
        }
}
