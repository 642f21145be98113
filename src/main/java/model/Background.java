package model;

import java.io.Serializable;

/** A team's background image, shown as watermark. */
public class Background implements Serializable {
	public String image;
}
