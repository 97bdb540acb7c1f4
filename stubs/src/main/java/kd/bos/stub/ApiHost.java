// Stand-in for the platform's open-API host: calls a controller method with the request's
// parameters, and runs a query with its filter and serializer plug-ins.
package kd.bos.stub;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.api.plugin.ApiQueryPlugin;
import kd.bos.openapi.api.plugin.ApiSerializerPlugin;
import kd.bos.openapi.api.plugin.SerializerResult;
import kd.bos.openapi.api.result.ApiQueryResult;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.orm.query.QFilter;

public final class ApiHost {

    private ApiHost() {
    }

    /** Calls the controller method mapped to the name; parameters are taken by name, in their order. */
    public static Object call(Class<?> controller, String mapping, Map<String, String> params) throws Exception {
        for (Method method : controller.getMethods()) {
            ApiGetMapping get = method.getAnnotation(ApiGetMapping.class);
            if (get == null || !get.value().equals(mapping)) {
                continue;
            }
            List<Object> args = new ArrayList<>();
            for (Parameter parameter : method.getParameters()) {
                String text = params.get(parameter.getName());
                ApiParam info = parameter.getAnnotation(ApiParam.class);
                if (text == null && info != null && info.required()) {
                    throw new IllegalArgumentException("missing required parameter " + parameter.getName() + " (" + info.value() + ")");
                }
                args.add(convert(text, parameter.getType()));
            }
            return method.invoke(controller.getDeclaredConstructor().newInstance(), args.toArray());
        }
        throw new IllegalArgumentException("no @ApiGetMapping(\"" + mapping + "\") in " + controller.getName());
    }

    private static Object convert(String text, Class<?> type) {
        if (text == null || type == String.class) {
            return text;
        }
        if (type == Long.class || type == long.class) {
            return Long.valueOf(text);
        }
        if (type == Integer.class || type == int.class) {
            return Integer.valueOf(text);
        }
        if (type == Boolean.class || type == boolean.class) {
            return Values.toBoolean(text);
        }
        throw new IllegalArgumentException("parameter type not supported: " + type.getName());
    }

    /**
     * The open-API query: the base filter (all stored rows) narrowed by the plug-in with the request
     * data, the matching rows (header fields, references as ids), then the serializer where given.
     * Returns the rows, or the serialized body (null when the serializer gives none).
     */
    public static Object query(String entity, ApiQueryPlugin plugin, ApiSerializerPlugin serializer, String contentType,
            Map<String, Object> reqData) {
        QFilter filter = plugin.getFilter(new QFilter("id", ">", 0L), reqData);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject obj : Query.objects(entity, filter == null ? null : filter.toArray(), "id")) {
            Map<String, Object> row = new LinkedHashMap<>();
            obj.values().forEach((key, value) -> {
                if (!(value instanceof DynamicObjectCollection)) {
                    row.put(key, Values.plain(value));
                }
            });
            rows.add(row);
        }
        if (serializer == null) {
            return rows;
        }
        SerializerResult result = serializer.serialize(new OpenApiResult(true, new ApiQueryResult(rows)), contentType, contentType);
        return result == null ? null : result.getBody();
    }
}
