/*
 * Holds an account's login and status values. Every field is a String, even those named for counts
 * or dates, so numeric use needs parsing.
 */
package com.ixrator.model;

public class UserInfo {
	public String username;
	public String password;
	public String message;
	public String auth;
	public String status;
	public String exp_date;
	public String is_trial;
	public String active_cons;
	public String created_at;
	public String max_connections;
	public String allowed_output_formats2;
}
