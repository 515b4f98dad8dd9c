package androidx.databinding.library.baseAdapters;

/**
 * What the data-binding compiler writes into the application: the base-adapters BR with every id of
 * the app (_all is 0, the rest in alphabetical order); com.melvavik.payment_ui_sdk.BR inherits them.
 * The models notify through this class, the bindings listen through that one. No AAR ships it.
 */
public class BR {
  public static final int _all = 0;
  public static final int address = 1;
  public static final int amountInCents = 2;
  public static final int cardPresentationMode = 3;
  public static final int cell = 4;
  public static final int connectionError = 5;
  public static final int currency = 6;
  public static final int error = 7;
  public static final int fromError = 8;
  public static final int html = 9;
  public static final int isAbortable = 10;
  public static final int isAllocated = 11;
  public static final int isBusy = 12;
  public static final int isCompleted = 13;
  public static final int isPaired = 14;
  public static final int isRefund = 15;
  public static final int isTablet = 16;
  public static final int manufacturer = 17;
  public static final int name = 18;
  public static final int paymentType = 19;
  public static final int promptRemoveCard = 20;
  public static final int qrCode = 21;
  public static final int receiptInfo = 22;
  public static final int receiptViewable = 23;
  public static final int result = 24;
  public static final int selected = 25;
  public static final int serialNumber = 26;
  public static final int shouldShowRetry = 27;
  public static final int showTip = 28;
  public static final int showingLink = 29;
  public static final int state = 30;
  public static final int stateMessage = 31;
  public static final int status = 32;
  public static final int terminal = 33;
  public static final int terminalViewModel = 34;
  public static final int totalInCents = 35;
  public static final int transactionError = 36;
  public static final int transactionViewModel = 37;
  public static final int type = 38;
  public static final int userDescription = 39;
  public static final int viewModel = 40;
}
