package model;

import java.io.Serializable;

/** What a squad screen receives: a squad. */
public class SquadMember implements Serializable {
}
