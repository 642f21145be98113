package core;

/** The server settings, as MainActivity names them: the same store as data.AppConfig. */
public class AppSettings extends data.AppConfig {
}
