// Stand-in for the integration app's (isc) flow service: no outside system is here, so a flow answers
// from the data it was given: input = [the push dialog's return data, [bill pk], [entry ids]]. Each bill and
// entry succeeds (bill code 200) unless the return data names a failure: "error" (the whole flow fails)
// or "errors" {bill pk or entry id: message}.
package kd.bos.stub.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IscFlowService {

    @SuppressWarnings("unchecked")
    public Map<String, Object> execute(String flowNumber, List<Object> input) {
        Map<String, Object> given = (Map<String, Object>) input.get(0);
        Map<String, Object> errors = given.get("errors") instanceof Map ? (Map<String, Object>) given.get("errors") : Map.of();
        LinkedHashMap<String, Object> resResultMap = new LinkedHashMap<>();
        if (given.get("error") != null) {
            resResultMap.put("error", given.get("error"));
        }
        for (Object pk : (List<Object>) input.get(1)) {
            LinkedHashMap<String, Object> billResult = new LinkedHashMap<>();
            Object error = errors.get(String.valueOf(pk));
            billResult.put("code", error == null ? 200 : 500);
            billResult.put("message", error == null ? "" : String.valueOf(error));
            for (Object entryId : input.get(2) == null ? List.of() : (List<Object>) input.get(2)) {
                LinkedHashMap<String, String> entryResult = new LinkedHashMap<>();
                entryResult.put("error", errors.get(String.valueOf(entryId)) == null ? "" : String.valueOf(errors.get(String.valueOf(entryId))));
                billResult.put(String.valueOf(entryId), entryResult);
                resResultMap.put(String.valueOf(entryId), entryResult);
            }
            resResultMap.put(String.valueOf(pk), billResult);
        }
        LinkedHashMap<String, Object> output = new LinkedHashMap<>();
        output.put("resResultMap", resResultMap);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("flow", flowNumber);
        result.put("output", output);
        return result;
    }
}
