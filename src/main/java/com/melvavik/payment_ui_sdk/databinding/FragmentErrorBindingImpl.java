/*
 * Binds the error screen to an ErrorBinding and a TransactionViewModel, recording in a bit mask
 * which inputs changed so that a pass rewrites only the affected views. Setters and property
 * callbacks from the error object set input bits under the object's lock: 0x1 for the error
 * replaced or all its properties changed, 0x2 for the view model, 0x4 for the type, 0x8 for the
 * error text and 0x10 for a full refresh. Each of them then schedules a rebind. executeBindings
 * takes and clears the mask and derives further bits from the error's state. It then writes the
 * title, image, link, description, button container, receipt button and retry button styling. The
 * error object is observed, but changes inside the view model are not.
 */
package com.melvavik.payment_ui_sdk.databinding;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.melvavik.payment_ui_sdk.BR;
import com.melvavik.payment_ui_sdk.R;
import com.melvavik.payment_ui_sdk.common.binding.ViewBinding;
import com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel;
import com.melvavik.payment_ui_sdk.screens.error.binding.ErrorViewBinding;
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding;
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorType;

public class FragmentErrorBindingImpl extends FragmentErrorBinding {

	/**
	 * Views located by id rather than by a binding tag; the guideline goes to slot 8 of the
	 * nine-slot array that mapBindings fills.
	 */
	@Nullable
	private static final SparseIntArray sViewsWithIds;
	static {
		sViewsWithIds = new SparseIntArray();
		sViewsWithIds.put(R.id.image_centre_guideline, 8);
	}

	/**
	 * Starts with every bit set, so hasPendingBindings reports true until the constructor's
	 * invalidateAll narrows the mask to the full-refresh bit.
	 */
	private long mDirtyFlags = -1L;

	public FragmentErrorBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
		// Walks the view tree once into a nine-entry array: slots 0 to 7 come from the layout's
		// binding tags and slot 8 from sViewsWithIds.
		this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, null, sViewsWithIds));
	}
	private FragmentErrorBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
		// Slot 0, the root ConstraintLayout, is passed on to the base class, while the
		// ConstraintLayout position that the sw600dp layout fills with its main container gets
		// null here.
		super(bindingComponent, root, 1
			, (ConstraintLayout) bindings[5]
			, (ConstraintLayout) bindings[0]
			, (TextView) bindings[3]
			, (AppCompatImageView) bindings[1]
			, (Guideline) bindings[8]
			, (TextView) bindings[4]
			, (ConstraintLayout) null
			, (TextView) bindings[6]
			, (TextView) bindings[7]
			, (TextView) bindings[2]
			);
		// Clears the tags that mapBindings used to find each bound view, so the markers do not
		// stay on the views.
		this.buttonContainer.setTag(null);
		this.contentContainer.setTag(null);
		this.description.setTag(null);
		this.errorImage.setTag(null);
		this.link.setTag(null);
		this.receiptButton.setTag(null);
		this.retryButton.setTag(null);
		this.title.setTag(null);
		// setRootTag links the root view to this binding, and invalidateAll then schedules a first
		// full pass, so every bound view is written once even if no variable is ever set.
		setRootTag(root);
		invalidateAll();
	}

	@Override
	public void invalidateAll() {
		synchronized(this) {
				// 0x10 is part of every mask that executeBindings tests against input bits, so a
				// single pass rewrites all bound views.
				mDirtyFlags = 0x10L;
		}
		requestRebind();
	}

	@Override
	public boolean hasPendingBindings() {
		synchronized(this) {
			// Only input bits are stored in this field; the derived bits exist only in the local
			// copy inside executeBindings.
			if (mDirtyFlags != 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean setVariable(int variableId, @Nullable Object variable)  {
		boolean variableSet = true;
		// Returns false for any id other than viewModel or error, so a caller can tell an ignored
		// variable from one that was set.
		if (BR.viewModel == variableId) {
			setViewModel((TransactionViewModel) variable);
		}
		else if (BR.error == variableId) {
			setError((ErrorBinding) variable);
		}
		else {
			variableSet = false;
		}
		return variableSet;
	}

	@Override
	public void setViewModel(@Nullable TransactionViewModel ViewModel) {
		// Only the reference changes and no listener is registered, so later changes inside the
		// view model start no rebind of their own.
		this.mViewModel = ViewModel;
		synchronized(this) {
			mDirtyFlags |= 0x2L;
		}
		notifyPropertyChanged(BR.viewModel);
		super.requestRebind();
	}
	@Override
	public void setError(@Nullable ErrorBinding Error) {
		// Moves the local field 0 listener to the new object before storing it, so callbacks from
		// the old error stop and onFieldChange hears the new one.
		updateRegistration(0, Error);
		this.mError = Error;
		synchronized(this) {
			mDirtyFlags |= 0x1L;
		}
		notifyPropertyChanged(BR.error);
		super.requestRebind();
	}

	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
		// Local field 0 is the only observed object, the error; any other id returns false and no
		// rebind is requested.
		switch (localFieldId) {
			case 0 :
				return onChangeError((ErrorBinding) object, fieldId);
		}
		return false;
	}
	/**
	 * Turns the changed error property into an input bit: all properties give 0x1, type gives 0x4
	 * and the error text gives 0x8. Returning true makes the base class rebind, while any other
	 * property returns false and is ignored.
	 */
	private boolean onChangeError(ErrorBinding Error, int fieldId) {
		if (fieldId == BR._all) {
			synchronized(this) {
					mDirtyFlags |= 0x1L;
			}
			return true;
		}
		else if (fieldId == BR.type) {
			synchronized(this) {
					mDirtyFlags |= 0x4L;
			}
			return true;
		}
		else if (fieldId == BR.error) {
			synchronized(this) {
					mDirtyFlags |= 0x8L;
			}
			return true;
		}
		return false;
	}

	@Override
	protected void executeBindings() {
		long dirtyFlags = 0;
		// Copies and clears the mask under the lock, so a change that arrives during this pass
		// sets fresh bits and gets a later pass of its own.
		synchronized(this) {
			dirtyFlags = mDirtyFlags;
			mDirtyFlags = 0;
		}
		TransactionViewModel viewModel = mViewModel;
		ErrorBinding error = mError;
		ErrorType errorBindingType;
		String errorBindingError;
		boolean errorIsTransactionErrorInverse;
		boolean errorIsShowingLinkInverse;
		boolean errorIsTransactionError;
		// 0x1f matches any input bit; with none set, every value falls back to null or false.
		if ((dirtyFlags & 0x1fL) != 0) {
			// 0x1d leaves out the view-model bit, so replacing only the view model never re-reads
			// type and text; a null error gives null for both.
			if ((dirtyFlags & 0x1dL) != 0 && error != null) {
				errorBindingType = error.getType();
				errorBindingError = error.getError();
			} else {
				errorBindingType = null;
				errorBindingError = null;
			}
			if ((dirtyFlags & 0x11L) != 0) {
				// A null error counts as not showing the link, so the inverse passed to the button
				// container is true.
				errorIsShowingLinkInverse = !(error != null ? error.isShowingLink() : false);
			} else {
				errorIsShowingLinkInverse = false;
			}
			// 0x13 (error, view model or full refresh) gates everything that the retry and receipt
			// buttons depend on.
			long transactionErrorFlags = dirtyFlags & 0x13L;
			if (transactionErrorFlags != 0) {
				if (error != null) {
					errorIsTransactionError = error.isTransactionError();
				} else {
					errorIsTransactionError = false;
				}
				if (transactionErrorFlags != 0) {
					// Derived bit 0x40 marks a transaction error and 0x20 any other case. Next,
					// 0x80 with 0x20000 asks for the transaction-error background and text colour,
					// while 0x100 with 0x40000 is set otherwise.
					dirtyFlags |= errorIsTransactionError ? 0x40L : 0x20L;
				}
				errorIsTransactionErrorInverse = !errorIsTransactionError;
				if ((dirtyFlags & 0x13L) != 0) {
					if (errorIsTransactionErrorInverse) {
						dirtyFlags = dirtyFlags | 0x100L | 0x40000L;
					} else {
						dirtyFlags = dirtyFlags | 0x80L | 0x20000L;
					}
				}
				// 0x1000 is set only for a transaction error, which is what allows the view
				// model's receipt types to be read below.
				if ((dirtyFlags & 0x20080L) != 0) {
					if (errorIsTransactionError) {
						dirtyFlags |= 0x1000L;
					} else {
						dirtyFlags |= 0x800L;
					}
				}
			} else {
				errorIsTransactionError = false;
				errorIsTransactionErrorInverse = false;
			}
		} else {
			errorBindingType = null;
			errorBindingError = null;
			errorIsShowingLinkInverse = false;
			errorIsTransactionError = false;
			errorIsTransactionErrorInverse = false;
		}
		boolean viewModelHasSupportedReceiptTypes;
		boolean useOutlineRetryButton;
		// 0x1040 can only be set when 0x13 was dirty and the error is a transaction error, so
		// hasSupportedReceiptTypes is queried only then; a null view model counts as having none.
		if ((dirtyFlags & 0x1040L) != 0) {
			if (viewModel != null) {
				viewModelHasSupportedReceiptTypes = viewModel.hasSupportedReceiptTypes();
			} else {
				viewModelHasSupportedReceiptTypes = false;
			}
			if ((dirtyFlags & 0x1000L) != 0) {
				// Example: a transaction error whose view model has no supported receipt types
				// gives true here, which leads to the outline background and color_secondary text
				// below.
				useOutlineRetryButton = !viewModelHasSupportedReceiptTypes;
			} else {
				useOutlineRetryButton = false;
			}
		} else {
			viewModelHasSupportedReceiptTypes = false;
			useOutlineRetryButton = false;
		}
		long receiptTypeFlags = dirtyFlags & 0x13L;
		// Receipt support only counts for a transaction error. 0x4000 then marks that the receipt
		// button may show, and 0x2000 that it stays hidden.
		if (receiptTypeFlags != 0) {
			if (!errorIsTransactionError) {
				viewModelHasSupportedReceiptTypes = false;
			}
			if (receiptTypeFlags != 0) {
				if (viewModelHasSupportedReceiptTypes) {
					dirtyFlags |= 0x4000L;
				} else {
					dirtyFlags |= 0x2000L;
				}
			}
		} else {
			viewModelHasSupportedReceiptTypes = false;
		}
		Drawable transactionErrorRetryBackground;
		int retryButtonTextColor;
		// Reached only for a transaction error, and it chooses between the outline drawable and
		// the filled rounded_button_states with white text.
		if ((dirtyFlags & 0x20080L) != 0) {
			// the outline style is only used for transaction errors without receipt types
			if (!errorIsTransactionError) {
				useOutlineRetryButton = false;
			}
			if ((dirtyFlags & 0x80L) != 0) {
				dirtyFlags |= useOutlineRetryButton ? 0x400L : 0x200L;
			}
			if ((dirtyFlags & 0x20000L) != 0) {
				dirtyFlags |= useOutlineRetryButton ? 0x10000L : 0x8000L;
			}
			if ((dirtyFlags & 0x80L) != 0) {
				Context context;
				int backgroundResource;
				if (useOutlineRetryButton) {
					context = retryButton.getContext();
					backgroundResource = R.drawable.rounded_outline_button_states;
				} else {
					context = retryButton.getContext();
					backgroundResource = R.drawable.rounded_button_states;
				}
				transactionErrorRetryBackground = AppCompatResources.getDrawable(context, backgroundResource);
			} else {
				transactionErrorRetryBackground = null;
			}
			if ((dirtyFlags & 0x20000L) != 0) {
				retryButtonTextColor = useOutlineRetryButton ? ViewDataBinding.getColorFromResource(retryButton, R.color.color_secondary)
						: ViewDataBinding.getColorFromResource(retryButton, android.R.color.white);
			} else {
				retryButtonTextColor = 0;
			}
		} else {
			transactionErrorRetryBackground = null;
			retryButtonTextColor = 0;
		}
		long retryButtonFlags = dirtyFlags & 0x13L;
		Drawable retryButtonBackground;
		if (retryButtonFlags != 0) {
			// A non-transaction error, a null one included, gets the filled background and white
			// text regardless of the values computed above.
			retryButtonBackground = errorIsTransactionErrorInverse ? AppCompatResources.getDrawable(retryButton.getContext(), R.drawable.rounded_button_states)
					: transactionErrorRetryBackground;
			if (errorIsTransactionErrorInverse) {
				retryButtonTextColor = ViewDataBinding.getColorFromResource(retryButton, android.R.color.white);
			}
		} else {
			retryButtonBackground = null;
			retryButtonTextColor = 0;
		}
		// True only when 0x4000 was set and the error reports a viewable receipt; the next check
		// forces false when none of the error, view-model or full-refresh bits were dirty.
		boolean receiptButtonVisible = (dirtyFlags & 0x4000L) != 0 && error != null ? error.isReceiptViewable() : false;
		if (retryButtonFlags == 0 || !viewModelHasSupportedReceiptTypes) {
			receiptButtonVisible = false;
		}
		if ((dirtyFlags & 0x11L) != 0) {
			// 0x11 means the container depends on the error object alone, not on the view model.
			ViewBinding.setVisibility(this.buttonContainer, errorIsShowingLinkInverse);
		}
		if ((dirtyFlags & 0x19L) != 0) {
			// The plain text is set for 0x19 first, so setErrorDescription, run for 0x1d with both
			// text and type, acts after it.
			this.description.setText(errorBindingError);
		}
		if ((dirtyFlags & 0x1dL) != 0) {
			ErrorViewBinding.setErrorDescription(this.description, errorBindingError, errorBindingType);
		}
		// 0x15 restyles the image, link, retry button and title together from the type alone,
		// passing a null type through unchanged.
		if ((dirtyFlags & 0x15L) != 0) {
			ErrorViewBinding.setErrorImage(this.errorImage, errorBindingType);
			ErrorViewBinding.setErrorLink(this.link, errorBindingType);
			ErrorViewBinding.setErrorButton(this.retryButton, errorBindingType);
			ErrorViewBinding.setErrorTitle(this.title, errorBindingType);
		}
		// The receipt visibility and the retry button's look are written together, and only when
		// 0x13 was dirty, so a type or text change alone leaves them untouched.
		if (retryButtonFlags != 0) {
			ViewBinding.setVisibility(this.receiptButton, receiptButtonVisible);
			ViewBindingAdapter.setBackground(this.retryButton, retryButtonBackground);
			this.retryButton.setTextColor(retryButtonTextColor);
		}
	}
}
