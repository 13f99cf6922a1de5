/*
 * Holds one player's profile and statistics and round-trips them through XML. load reads the child
 * values of a settings element through XmlParser, normalises empty text and counts the new start.
 * toXml writes the same element names back, so the resulting string can be parsed and handed to
 * load again. Between those calls, game code changes the state through recordResult and the
 * setters. The path field is never part of the XML and only serves getPlayCount.
 */
package app.game;

import app.config.XmlParser;
import org.w3c.dom.Element;

public class Settings
{
	/**
	 * Neither load nor toXml touches this field; it is set only through setPath.
	 */
	private String path;
	private String playerId;
	private String playerName = "Player";
	private int wins;
	private int losses;
	private boolean firstRun = true;
	private boolean soundEnabled = true;
	private int startups = 1;
	
	public void load(final Element element) {
		
		this.firstRun = XmlParser.getBoolean("first_run", element);
		this.startups = XmlParser.getInt("startups", element);
		
		this.playerId = XmlParser.getString("player_id", element);
		this.playerName = XmlParser.getString("player_name", element);
		
		// An empty id becomes null, so toXml then leaves the player_id element out.
		if (this.playerId != null && this.playerId.length() == 0)
			this.playerId = null;
		
		// An empty name falls back to the default. A null name stays null, and toXml then omits
		// it.
		if (this.playerName != null && this.playerName.length() == 0)
			this.playerName = "Player";
		
		this.wins = XmlParser.getInt("wins", element);
		this.losses = XmlParser.getInt("losses", element);
		this.soundEnabled = XmlParser.getBoolean("sound_enabled", element);
		
		// The stored count goes up once per load, so a file saved with 4 starts reads back as 5.
		++this.startups;
	}
	
	
	public void recordResult(boolean won)
	{
		if (won)
			++this.wins;
		else
			++this.losses;
	}
	
	
	public String toXml()
	{
		final StringBuilder sb = new StringBuilder("<settings>");
		
		sb.append("<first_run>");
		sb.append(this.firstRun);
		sb.append("</first_run>");
		
		sb.append("<startups>");
		sb.append(this.startups);
		sb.append("</startups>");
		
		// Only the two text fields are escaped; numbers and booleans are written as plain text.
		if (this.playerId != null)
		{
			sb.append("<player_id>");
			sb.append(escapeXml(this.playerId));
			sb.append("</player_id>");
		}
		if (this.playerName != null)
		{
			sb.append("<player_name>");
			sb.append(escapeXml(this.playerName));
			sb.append("</player_name>");
		}
		
		sb.append("<wins>");
		sb.append(this.wins);
		sb.append("</wins>");
		
		sb.append("<losses>");
		sb.append(this.losses);
		sb.append("</losses>");
		
		sb.append("<sound_enabled>");
		sb.append(this.soundEnabled);
		sb.append("</sound_enabled>");
		
		sb.append("</settings>");
		
		return sb.toString();
	}
	
	// Keeps user-entered text from breaking the settings markup.
	private static String escapeXml(final String text)
	{
		// & must be replaced first; replacing it later would turn the & of &lt; into &amp;lt;.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	
	public String getPath()
	{
		return this.path;
	}
	
	/**
	 * How many times the app installed under this path has started.
	 */
	public int getPlayCount(String path)
	{
		// Any other path gives 0. A null argument throws NullPointerException, because equals is
		// called on it.
		return path.equals(this.path) ? this.startups : 0;
	}
	
	public String getPlayerId()
	{
		return this.playerId;
	}
	
	public String getPlayerName()
	{
		return this.playerName;
	}
	
	public int getStartups()
	{
		return this.startups;
	}
	
	public boolean isFirstRun()
	{
		return this.firstRun;
	}
	
	public boolean isSoundEnabled()
	{
		return this.soundEnabled;
	}
	
	public void setFirstRun(boolean firstRun)
	{
		this.firstRun = firstRun;
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}
	
	public void setPlayerId(String playerId)
	{
		this.playerId = playerId;
	}
	
	public void setPlayerName(String playerName)
	{
		this.playerName = playerName;
	}
	
	public void setSoundEnabled(boolean soundEnabled)
	{
		this.soundEnabled = soundEnabled;
	}
}
