/*
 * Holds a user's account profile. Its boxed Integer and Boolean fields can be null, unlike id.
 */
package com.pelteria.datacollector.models;

public class User {
    public int id;
    public String email;
    public String username;
    public String full_name;
    public String role;
    public Integer tenant_id;
    public Boolean is_active;
    public Boolean can_monitor_field;
}
