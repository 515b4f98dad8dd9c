/*
 * Abstract binding for the terminal search layout that holds final references to the guideline,
 * the pair button, the search animation, the terminal list view, the title and the current
 * TerminalViewModel. A concrete subclass assigns the view fields through the constructor and
 * implements setViewModel, which triggers rebinding. inflate passes the layout id and the default
 * binding component to ViewDataBinding.inflateInternal.
 */
package com.melvavik.payment_ui_sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.melvavik.payment_ui_sdk.R;
import com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel;
import com.melvavik.payment_ui_sdk.screens.terminal.views.TerminalListView;

public abstract class FragmentTerminalSearchBinding extends ViewDataBinding {
  public final Guideline imageCentreGuideline;

  public final TextView pairButton;

  public final LottieAnimationView searchAnimation;

  public final TerminalListView terminalContainer;

  public final TextView title;

  /**
   * Holds the last model given to setViewModel. It is null until then, and getViewModel returns it
   * unchanged.
   */
  protected TerminalViewModel mViewModel;

  protected FragmentTerminalSearchBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Guideline imageCentreGuideline, TextView pairButton,
      LottieAnimationView searchAnimation, TerminalListView terminalContainer, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imageCentreGuideline = imageCentreGuideline;
    this.pairButton = pairButton;
    this.searchAnimation = searchAnimation;
    this.terminalContainer = terminalContainer;
    this.title = title;
  }

  /**
   * The shown subclasses store the model, mark it dirty, and schedule executeBindings to reread
   * its terminal list and selection.
   */
  public abstract void setViewModel(TerminalViewModel viewModel);

  @Nullable
  public TerminalViewModel getViewModel() {
      return mViewModel;
  }

  @NonNull
  public static FragmentTerminalSearchBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
      // A null root yields a detached view tree, following LayoutInflater rules for root and
      // attachToRoot.
      return ViewDataBinding.<FragmentTerminalSearchBinding>inflateInternal(inflater, R.layout.fragment_terminal_search, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
}
