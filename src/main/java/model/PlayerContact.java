package model;

/** A staff member, with contact details. */
public class PlayerContact extends Player {
	public String phone, mobile, email, details;
}
