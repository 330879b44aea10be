package unnamed;

import java.io.IOException;
import java.lang.reflect.Array;

import javax.annotation.Nullable;

final class ArrayTypeAdapter extends TypeAdapter2<Object>
{
  final TypeAdapter2 elementAdapter;
  
  ArrayTypeAdapter(TypeAdapter2 elementAdapter)
  {
    this.elementAdapter = elementAdapter;
  }
  
  @Override
  final void write(JsonWriter2 writer, @Nullable Object value)
    throws IOException
  {
    // A null array is written as null. Otherwise elements are written in index order inside
    // the array, and primitive elements are boxed by Array.get.
    if (value == null) {
      writer.nullValue();
      return;
    }
    writer.beginArray();
    int length = Array.getLength(value);
    int i = 0;
    while (i < length)
    {
      this.elementAdapter.write(writer, Array.get(value, i));
      i += 1;
    }
    writer.endArray();
  }
}
