/*
 * Decodes JSON server responses into MpnInfo objects, either as a map keyed by MpnKey or as a
 * list. Both public methods parse the text with JsonReader.jsonToMaps, which yields plain maps and
 * arrays, and hand each descriptor map to mpnInfoFromJson, which builds a SimpleTableInfo and an
 * MpnInfo from fixed field names. An IOException from parsing is logged and turned into
 * PushServerException(7); the class keeps no state besides its static logger.
 */
package com.soldanor.ls_client;

import com.cedarsoftware.util.io.JsonReader;
import com.soldanor.ls_client.mpn.MpnInfo;
import com.soldanor.ls_client.mpn.MpnKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * MPN-related translator implementation, for the JSON encoding.
 */
class MpnJsonTranslator implements MpnTranslator {

    /**
     * Parse failures are logged here at FINER level only.
     */
    private static Logger protLogger= Logger.getLogger("com.soldanor.ls_client.protocol");

    /**
     * Each top-level JSON key becomes an MpnKey and its value the descriptor:
     * {"k1":{...},"k2":{...}} yields two entries, and an empty object yields an empty map.
     */
    public Map<MpnKey,MpnInfo> extractMap(String response) throws SubscrException, PushServerException {
        Map<MpnKey,MpnInfo> mpnInfos = new HashMap<MpnKey,MpnInfo>();
        try {
            Map<?,?> maps = JsonReader.jsonToMaps(response);
            for (Map.Entry<?,?> entry: maps.entrySet()) {
                MpnKey mpnKey = new MpnKey((String) entry.getKey());
                MpnInfo mpnInfo = mpnInfoFromJson((Map<?,?>) entry.getValue()); 
                mpnInfos.put(mpnKey, mpnInfo);
            }
        } catch (IOException ioe) {
            protLogger.finer("Exception while decoding JSON response: " + ioe.getMessage());
            // Only the message of the parse error is logged; the IOException itself is not
            // attached to the thrown exception.
            throw new PushServerException(7); 
        }
        return mpnInfos;
    }

    
    public List<MpnInfo> extractList(String response) throws SubscrException, PushServerException {
        List<MpnInfo> mpnInfos = new ArrayList<MpnInfo>();
        try {
            Map<?,?> maps = JsonReader.jsonToMaps(response);
            // The cast assumes jsonToMaps decodes a JSON array as Object[].
            Object[] items = (Object[]) maps.get("@items");
            for (Object item: items) {
                Map<?,?> mpnInfoMap = (Map<?,?>) item;
                MpnInfo mpnInfo = mpnInfoFromJson(mpnInfoMap); 
                mpnInfos.add(mpnInfo);
            }
        } catch (IOException ioe) {
            protLogger.finer("Exception while decoding JSON response: " + ioe.getMessage());
            throw new PushServerException(7); 
        }
        return mpnInfos;
    }    

    /**
     * Keys absent from the descriptor give null, since Map.get returns null for them; each field
     * is cast to String, so present values must be JSON strings.
     */
    private MpnInfo mpnInfoFromJson(Map<?,?> jsonDescriptor) throws SubscrException {
        String group = (String) jsonDescriptor.get("groupId");
        String mode = (String) jsonDescriptor.get("mode");
        String schema = (String) jsonDescriptor.get("schemaName");
        String adapterSet = (String) jsonDescriptor.get("adapterSetName");
        String dataAdapter = (String) jsonDescriptor.get("dataAdapterName");       
        
        // The adapter names are assigned after construction because the constructor takes only
        // group, mode and schema.
        SimpleTableInfo tableInfo = new SimpleTableInfo(group, mode, schema, false);
        tableInfo.adapterSet = adapterSet;
        tableInfo.dataAdapter = dataAdapter;
        
        String collapseKey = (String) jsonDescriptor.get("collapseKey");
        // The "data" object is cast unchecked, so its keys are not verified to be strings here.
        @SuppressWarnings("unchecked")
        Map<String,Object> data = (Map<String,Object>) jsonDescriptor.get("data");
        String delayWhileIdle = (String) jsonDescriptor.get("delayWhileIdle");
        String timeToLive = (String) jsonDescriptor.get("timeToLive");
        String triggerExpression = (String) jsonDescriptor.get("triggerExpression");
        
        MpnInfo mpnInfo = new MpnInfo(tableInfo, collapseKey, data, delayWhileIdle, timeToLive);
        // The trigger expression is set apart from the constructor and may be null.
        mpnInfo.setTriggerExpression(triggerExpression);
        return mpnInfo;
    }

}
