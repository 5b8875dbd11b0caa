/*
 * Holds the reply to ApiService.login: access and refresh tokens, the signed-in user, tenant
 * branding, and code and error strings.
 */
package com.pelteria.datacollector.models;

public class LoginResponse {
    public String access_token;
    public String refresh_token;
    public User user;
    public TenantInfo tenant;
    public String code;
    public String error;

    public static class TenantInfo {
        public int id;
        public String name;
        public String slug;
        public String display_name;
        public String accent_color;
        public String primary_color;
        public String admin_dashboard_name;
        public String secondary_dashboard_name;
    }
}
