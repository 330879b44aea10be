/*
 * Predicate whose test chooses a check by the type set at construction. Types 0, 1 and 2 call
 * IntentSanitizer.Builder methods with the value passed as an Object, a String or a ClipData; any
 * other type calls Predicate.d.
 */
package unnamed;

import android.content.ClipData;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class IntentSanitizerPredicate
  implements Predicate
{
  // Selects which sanitizer check test() applies
  public final int type;
  
  public IntentSanitizerPredicate(int type)
  {
    this.type = type;
  }
  
  @Override
  public final boolean test(Object value)
  {
    switch (this.type)
    {
    default: 
      return Predicate.d(value);
    case 2: 
      // A value of the wrong class for the chosen type throws ClassCastException.
      return IntentSanitizer.Builder.q((ClipData)value);
    case 1: 
      return IntentSanitizer.Builder.j((String)value);
    case 0: 
      return IntentSanitizer.Builder.l(value);
    }
  }
}
