package it.evroza.xpay.WebApi.Utils;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Config.MacPair;
import it.evroza.xpay.Utils.GenericUtils;
import it.evroza.xpay.WebApi.Annotations.MacParameter;
import it.evroza.xpay.WebApi.Annotations.URI;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class ApiUtils {

    private static final String TAG = "ApiUtils";

    /**
     * This function explode object not primitive extracting a map of field/object
     *
     * @param fields: Class fields
     * @param object: Instance of class
     * @return map of couple field/object
     */
    private static <T> Map<Field, Object> explodeCustomObjects(Field[] fields, T object) {

        // Keyed by Field, so fields with the same name in different classes stay separate. Fields
        // of nested SDK types are flattened into this same map.
        Map<Field, Object> mapToReturn = new HashMap<>();

        Method[] methodsOfClass = object.getClass().getMethods();

        for (Field field : fields) {
            // We get every fields reflected within custom object before analyzing it

            // If Custom type
            if (GenericUtils.isXPaySDK(field)) {

                for (Method method : methodsOfClass) {

                    // We search getter for custom object like input
                    if (isGetterOf(method, field)) {
                        try {
                            // We execute method on main object
                            Object callingClassWithType = method.invoke(object);
                            // We explode other fields of custom object
                            Field[] customObjectFields = field.getType().getDeclaredFields();
                            // Nested getters come from the nested type's declared methods only,
                            // not from inherited ones.
                            Method[] customObjectMethods = field.getType().getDeclaredMethods();
                            for (Field customObjectField : customObjectFields) {
                                for (Method customObjectMethod : customObjectMethods) {
                                    if (isGetterOf(customObjectMethod, customObjectField)) {
                                        try {
                                            // An unset group gives its fields no value.
                                            mapToReturn
                                                    .put(customObjectField,
                                                            callingClassWithType == null ? null : customObjectMethod.invoke(callingClassWithType));
                                        } catch (IllegalAccessException | InvocationTargetException e) {
                                            // A getter that fails is skipped, so that field
                                            // contributes nothing to the MAC.
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // We search the correct method within methods
                for (Method method : methodsOfClass) {
                    if (isGetterOf(method, field)) {
                        try {
                            mapToReturn.put(field, method.invoke(object));
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return mapToReturn;
    }

    /**
     * This function extracts from a request every values of field that is annotated with
     * {@link SerializedName} and {@link MacParameter}, ordered by priority
     *
     * @param fields: Fields within class
     * @param object: Object instance
     * @return array of MacPair with each item, name/value of field
     */
    public static <T> MacPair[] getParametersByAPI(Field[] fields, T object) {

        Map<Field, Object> fieldMap = explodeCustomObjects(fields, object);

        // Keyed by priority, so priorities must be unique. Two fields with the same priority keep
        // only one, depending on HashMap iteration order.
        Map<Integer, MacPair> orderedMap = new HashMap<>();

        for (Map.Entry<Field, Object> entry : fieldMap.entrySet()) {

            MacParameter macParameterAnnotation = entry.getKey().getAnnotation(MacParameter.class);
            SerializedName serializedNameAnnotation = entry.getKey().getAnnotation(SerializedName.class);

            // Only fields carrying both @SerializedName and @MacParameter feed the MAC. The pair's
            // name is the JSON name, not the Java field name.
            if (serializedNameAnnotation != null) { // Per prendere solo parametri serializzati
                String parameterName = serializedNameAnnotation.value();
                if (macParameterAnnotation != null) { // Se esiste l'annotation che dice se prendere il parametro
                    MacPair macPair = null;
                    if (entry.getValue() != null) { // Se ha un valore
                        // Estrai il parametro
                        macPair = new MacPair(parameterName, entry.getValue().toString());
                    } else { // Se il valore é null
                        // A null value is dropped when skipIfNull is set. Otherwise it contributes
                        // an empty string.
                        if (!macParameterAnnotation.skipIfNull()) {
                            // Estrai il parametro come stringa vuota
                            macPair = new MacPair(parameterName, "");
                        }
                    }
                    if (macPair != null)
                        // Inserisci la coppia parametro generato
                        orderedMap.put(macParameterAnnotation.priority(), macPair);
                }
            }
        }
        // The TreeMap sorts by ascending priority. For example, priorities 3, 1, 2 give the pairs
        // in the order 1, 2, 3.
        TreeMap<Integer, MacPair> sortedMap = new TreeMap<>(orderedMap);

        return sortedMap.values().toArray(new MacPair[sortedMap.size()]);
    }

    /**
     * We extract URI from a method of a request class
     *
     * @param cls: Request
     * @param methodName: entry point method
     * @param parameterTypes: parameters of entry point method
     * @return URI value
     */
    public static <T> String getURIByAPI(Class<T> cls, String methodName, Class... parameterTypes) {

        String uriNameToReturn;
        try {
            // getDeclaredMethod finds only methods declared on cls itself, not inherited ones. A
            // missing method yields null.
            uriNameToReturn = cls.getDeclaredMethod(methodName, parameterTypes).getAnnotation(URI.class).uriName();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            uriNameToReturn = null;
        }

        return uriNameToReturn;
    }

    /**
     * Valida si un metodo es un get per un campo
     *
     * @param method: metodo da valutare
     * @param field: campo da valutare
     * @return true o false depebde di quello che trova
     */
    private static boolean isGetterOf(Method method, Field field) {
        // Exact JavaBean name, for example field "importo" matches only "getImporto". "is..."
        // getters do not match.
        return method.getName().equals("get" + field.getName().substring(0, 1).toUpperCase() + field.getName().substring(1));
    }
}
