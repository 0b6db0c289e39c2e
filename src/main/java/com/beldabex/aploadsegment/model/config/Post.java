/*
 * Describes a post form as seven optional child elements (id, email, file, message, name, status
 * and web), each carrying a type and a mandatory attribute as plain strings. Every child is
 * created up front, so its getter returns an object with empty strings even when the XML omits
 * that element. The seven nested classes share the same shape and differ only in their element
 * name and serialVersionUID.
 */
package com.beldabex.aploadsegment.model.config;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

@Element(name = "post")
public class Post implements Serializable {
	private static final long serialVersionUID = -2678469841127325812L;

	@Element(required = false)
	public Id id = new Id();

	@Element(required = false)
	public Email email = new Email();

	/**
	 * This File is the nested class below, not java.io.File, which the imports do not bring in.
	 */
	@Element(required = false)
	public File file = new File();

	@Element(required = false)
	public Message message = new Message();

	@Element(required = false)
	public Name name = new Name();

	@Element(required = false)
	public Status status = new Status();

	@Element(required = false)
	public Web web = new Web();

	/**
	 * The accessors return the live nested objects, so changes made through them show up in this
	 * Post.
	 */
	public Id getId() {
		return id;
	}

	public void setId(Id id) {
		this.id = id;
	}

	public Email getEmail() {
		return email;
	}

	public void setEmail(Email email) {
		this.email = email;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	public Name getName() {
		return name;
	}

	public void setName(Name name) {
		this.name = name;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Web getWeb() {
		return web;
	}

	public void setWeb(Web web) {
		this.web = web;
	}

	@Element(name = "id")
	public static class Id implements Serializable {

		private static final long serialVersionUID = -2678499841127325812L;

		/**
		 * Both attributes keep Simple's default of being required, so an id element lacking type
		 * or mandatory fails parsing even though the element itself is optional.
		 */
		@Attribute(name = "type")
		private String type = new String();
		@Attribute(name = "mandatory")
		private String mandatory = new String();

		public String getType() {
			return type;
		}

		/**
		 * Returns the raw attribute text with no conversion to a boolean, so callers compare the
		 * string themselves.
		 */
		public String getMandatory() {
			return mandatory;
		}
	}

	/**
	 * The same required-attribute rule as Id applies: an email element must carry both type and
	 * mandatory.
	 */
	@Element(name = "email")
	public static class Email implements Serializable {

		private static final long serialVersionUID = -3678460841127325812L;

		@Attribute(name = "type")
		private String type = new String();
		@Attribute(name = "mandatory")
		private String mandatory = new String();

		public String getType() {
			return type;
		}

		public String getMandatory() {
			return mandatory;
		}
	}

	@Element(name = "file")
	public static class File implements Serializable {

		private static final long serialVersionUID = -2678463841127325812L;

		@Attribute(name = "type")
		private String type = new String();
		@Attribute(name = "mandatory")
		private String mandatory = new String();

		public String getType() {
			return type;
		}

		public String getMandatory() {
			return mandatory;
		}
	}

	@Element(name = "message")
	public static class Message implements Serializable {

		private static final long serialVersionUID = -2678460001127327812L;

		@Attribute(name = "type")
		private String type = new String();
		@Attribute(name = "mandatory")
		private String mandatory = new String();

		public String getType() {
			return type;
		}

		public String getMandatory() {
			return mandatory;
		}
	}

	@Element(name = "name")
	public static class Name implements Serializable {

		private static final long serialVersionUID = -2678469841127327812L;

		@Attribute(name = "type")
		private String type = new String();
		@Attribute(name = "mandatory")
		private String mandatory = new String();

		public String getType() {
			return type;
		}

		public String getMandatory() {
			return mandatory;
		}
	}

	/**
	 * type and mandatory are stored in private fields with getters only, so after parsing they
	 * cannot be changed through this class.
	 */
	@Element(name = "status")
	public static class Status implements Serializable {

		private static final long serialVersionUID = -2678469811127325812L;

		@Attribute(name = "type")
		private String type = new String();
		@Attribute(name = "mandatory")
		private String mandatory = new String();

		public String getType() {
			return type;
		}

		public String getMandatory() {
			return mandatory;
		}
	}

	@Element(name = "web")
	public static class Web implements Serializable {

		private static final long serialVersionUID = -2678469843127325812L;

		@Attribute(name = "type")
		private String type = new String();
		@Attribute(name = "mandatory")
		private String mandatory = new String();

		public String getType() {
			return type;
		}

		public String getMandatory() {
			return mandatory;
		}
	}
}
