package androidx.databinding;

/**
 * Stands in for the mapper the data-binding compiler generates; DataBindingUtil loads it and it
 * hands every lookup to the app's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    // The app's mapper is the only one added, so it answers every lookup.
    addMapper(new com.soltania.live.DataBinderMapperImpl());
  }
}
