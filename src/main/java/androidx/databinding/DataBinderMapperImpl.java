package androidx.databinding;

/**
 * The mapper DataBindingUtil loads, written as the data-binding build would generate it: the app's
 * layouts first, then the binding adapters library's when it is on the class path.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    public DataBinderMapperImpl() {
        addMapper(new com.jalrovo.proj.DataBinderMapperImpl());
        try {
            addMapper((DataBinderMapper) Class.forName("androidx.databinding.library.baseAdapters.DataBinderMapperImpl")
                    .getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
