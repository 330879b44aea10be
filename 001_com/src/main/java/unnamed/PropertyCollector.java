/*
 * Appends the bound property to the list given as the second argument and returns that same list;
 * the first argument is cast to String but otherwise unused.
 */
package unnamed;

import com.hihonor.devicemanager.Property;

import java.util.List;
import java.util.function.BiFunction;

public final class PropertyCollector implements BiFunction {
    public final Property property;



    public PropertyCollector(Property property) {

        this.property = property;

    }



    @Override
    public final Object apply(Object object, Object object2) {

        String deviceId = (String) object;

        List propertyList = (List) object2;

        propertyList.add(this.property);

        return propertyList;

    }
}
