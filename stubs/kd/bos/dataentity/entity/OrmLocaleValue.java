package kd.bos.dataentity.entity;

import java.util.HashMap;

/** Stand-in for the platform's OrmLocaleValue: a multi-language value as the ORM keeps it, language to text. */
public class OrmLocaleValue extends HashMap<String, String> {
}
