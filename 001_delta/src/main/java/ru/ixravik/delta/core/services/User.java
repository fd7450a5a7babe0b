/*
 * Immutable user details: name, email, phone, post and description, built either from a shell
 * profile user or from explicit values.
 */
package ru.ixravik.delta.core.services;

public class User {
	private final String name;
	private final String email;
	private final String phone;
	private final String post;
	private final String description;

	/**
	 * Null fields of the profile become empty strings, and the profile's position is stored as
	 * post.
	 */
	public User(ru.ixravik.delta.psd.shellapi.model.profile.User user) {
		this.name = nvl(user.getName());
		this.email = nvl(user.getEmail());
		this.phone = nvl(user.getPhone());
		this.post = nvl(user.getPosition());
		this.description = nvl(user.getDescription());
	}

	private static String nvl(String s) {
		return s != null ? s : "";
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}

	public String getPost() {
		return post;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Values are stored as given, so nulls are kept here.
	 */
	public User(final String name, final String email, final String phone, final String post, final String description) {
		this.name = name;
		this.email = email;
		this.phone = phone;
		this.post = post;
		this.description = description;
	}
}
