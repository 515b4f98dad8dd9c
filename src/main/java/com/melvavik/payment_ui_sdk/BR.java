package com.melvavik.payment_ui_sdk;

/**
 * Ids of the bindable properties and layout variables of this module: the values of
 * androidx.databinding.library.baseAdapters.BR, inherited, so the models' notifyPropertyChanged and
 * the bindings' onFieldChange agree.
 */
public class BR extends androidx.databinding.library.baseAdapters.BR {
}
