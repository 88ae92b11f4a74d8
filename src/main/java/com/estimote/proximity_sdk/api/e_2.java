package com.estimote.proximity_sdk.api;

import java.util.Map;

/**
 * One device of a zone: a() device id, b() attachments, getTag() the zone tag.
 */
public interface e_2 {
    String a();

    Map<String, String> b();

    String getTag();
}
