/*
 * Holds one form template and its field definitions as read from or sent to the forms endpoints of
 * ApiService. It has public mutable fields and no logic.
 */
package com.pelteria.datacollector.models;

import java.util.List;

public class FormTemplate {
    public int id;
    public String name;
    public String description;
    public int version;
    public boolean is_active;
    public boolean is_predefined;
    /**
     * Boxed, so an absent tenant can be null, unlike the primitive ids, which default to 0.
     */
    public Integer tenant_id;
    public String created_at;
    public String updated_at;
    public int created_by;
    public List<FormField> fields;

    public static class FormField {
        public int id;
        public int template_id;
        public String field_type;
        public String label;
        public String field_key;
        public String placeholder;
        public boolean is_required;
        public int order_index;
        public List<String> options;
        public String section;
        public List<String> show_for;
        public String default_value;
    }
}
