package androidx.databinding;

/**
 * The mapper DataBindingUtil loads, written as the data-binding build would generate it: the app's
 * layouts, then the binding adapters library's.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    public DataBinderMapperImpl() {
        addMapper(new com.jalrovo.proj.DataBinderMapperImpl());
        addMapper(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    }
}
