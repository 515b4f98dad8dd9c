package androidx.databinding;

/**
 * What the data-binding compiler would generate in the application: DataBindingUtil's static
 * initialiser does "new androidx.databinding.DataBinderMapperImpl()", and no AAR ships this class.
 * It merges the payment UI module's mapper, which brings the base-adapters mapper as its dependency.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.melvavik.payment_ui_sdk.DataBinderMapperImpl());
    }
}
