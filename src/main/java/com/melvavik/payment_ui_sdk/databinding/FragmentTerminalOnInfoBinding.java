/*
 * Abstract binding for the terminal-on info layout that holds final references to its views and
 * the current TerminalViewModel. The concrete subclass fills the view fields in its constructor
 * and implements setViewModel, which drives all view updates. inflate hands the layout id and the
 * default binding component to ViewDataBinding.inflateInternal and returns the resulting binding.
 */
package com.melvavik.payment_ui_sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.melvavik.payment_ui_sdk.R;
import com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel;

public abstract class FragmentTerminalOnInfoBinding extends ViewDataBinding {
  public final TextView cardMachineOnButton;

  public final TextView description;

  public final Guideline imageBottomGuideline;

  public final Guideline imageTopGuideline;

  public final AppCompatImageView terminalImage;

  public final TextView title;

  /**
   * Holds the model most recently passed to setViewModel. It stays null until a subclass sets it,
   * and getViewModel returns it unchanged.
   */
  protected TerminalViewModel mViewModel;

  protected FragmentTerminalOnInfoBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView cardMachineOnButton, TextView description, Guideline imageBottomGuideline,
      Guideline imageTopGuideline, AppCompatImageView terminalImage, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cardMachineOnButton = cardMachineOnButton;
    this.description = description;
    this.imageBottomGuideline = imageBottomGuideline;
    this.imageTopGuideline = imageTopGuideline;
    this.terminalImage = terminalImage;
    this.title = title;
  }

  /**
   * Each shown subclass stores the model in mViewModel, marks it dirty and requests a rebind, so
   * views change only after executeBindings runs.
   */
  public abstract void setViewModel(TerminalViewModel viewModel);

  @Nullable
  public TerminalViewModel getViewModel() {
      return mViewModel;
  }

  @NonNull
  public static FragmentTerminalOnInfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
      // The root and attachToRoot arguments follow LayoutInflater rules, so a null root returns an
      // unattached view tree.
      return ViewDataBinding.<FragmentTerminalOnInfoBinding>inflateInternal(inflater, R.layout.fragment_terminal_on_info, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
}
