/*
 * Runs the title screen and its menus as a state machine kept in the state field. On each frame,
 * update reads one input sample, advances the tiles and lets updateFade run until the canvas
 * reports ready. After that it acts on taps for the current state. draw renders the table, the
 * tiles and a dim layer, then the widgets for that state. Online flows run on background threads:
 * each connects through NetworkClient, maps the server's reply to a state and copies player lists
 * into playerNames. On action code 3 the thread sets play mode 1, restarts the fade and sets
 * STATE_IN_GAME. enter must run first: it resets the state to STATE_TITLE and restarts the fade.
 */
package app.game.screen;

import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import app.core.GameServices;
import app.core.SoundManager;
import app.game.Tile;
import app.graphics.Canvas;
import app.graphics.Graphics;
import app.graphics.Rect;
import app.graphics.ScreenFx;
import app.graphics.Texture;
import app.input.Input;
import app.util.Tap;
import app.net.NetworkClient;
import app.os.Handler;
import app.assets.Assets;
import app.ui.Sprite;
import app.ui.TouchPoint;

/**
 * Members used here but not declared in this class, such as textures, app, context, settings,
 * spriteBatch, font, textRect, popup and background, are inherited from BaseScreen.
 */
public class TitleScreen
extends BaseScreen
{
	/**
	 * Each value is a possible content of state, and both update and draw switch on it.
	 * STATE_FAILED, STATE_NAME_TAKEN, STATE_NO_SUCH_PRIVATE_GAME, STATE_SERVER_FULL and
	 * STATE_WAITING_FOR_PLAYERS are set only by the background join threads, never directly by a
	 * tap.
	 */
	private static final int
		STATE_TITLE = 0, STATE_MAIN_MENU = 1, STATE_IN_GAME = 2,
		STATE_JOINING_PUBLIC = 3, STATE_FAILED = 4, STATE_ONLINE_MENU = 5,
		STATE_OPTIONS = 6, STATE_HELP = 7, STATE_PRIVATE_GAME_SETUP = 8,
		STATE_PRIVATE_GAME_SETUP_2 = 9, STATE_ENTERING_PRIVATE_NAME = 10, STATE_NAME_TAKEN = 11,
		STATE_NO_SUCH_PRIVATE_GAME = 12, STATE_CREATING_PRIVATE = 13, STATE_JOINING_PRIVATE = 14,
		STATE_WAITING_FOR_PLAYERS = 15, STATE_ABOUT = 16, STATE_SERVER_FULL = 17,
		STATE_MORE_GAMES = 18, STATE_HIGHSCORES = 19;

	/**
	 * Used as pairs with nameBoxYs: slot n is drawn at (nameBoxXs[n], nameBoxYs[n]). For example,
	 * the third name goes to (34, 243), one pixel right of the box texture drawn at (33, 243).
	 */
	private static final int [] nameBoxXs = new int [] { 34, 493, 34, 493 };
	private static final int [] nameBoxYs = new int [] { 168, 168, 243, 243 };
	
	/**
	 * Both update and the join threads read and write this field. The threads test that it still
	 * holds the value they set before writing STATE_FAILED, so a flow the user has already
	 * cancelled is not overwritten by a late failure.
	 */
	private int state;
	/**
	 * Set by the join methods. It only chooses which waiting caption draw shows in
	 * STATE_WAITING_FOR_PLAYERS.
	 */
	private boolean isPublicGame;
	/**
	 * throbberFrame indexes throbberFrames. throbberFrameTicks counts down once per update and is
	 * reset to 4 when the frame advances, so each frame lasts five updates and all eight frames
	 * take forty.
	 */
	private int throbberFrame, throbberFrameTicks;
	/**
	 * Fixed in the constructor. When false, the more-games button is neither drawn nor tappable in
	 * STATE_OPTIONS.
	 */
	private final boolean showMoreGames;

	/**
	 * Field initializers run after the super constructor returns, which is why this.textures, and
	 * this.app for the sprites below, can already be used here.
	 */
	private final Texture logoTexture = this.textures.loadTexture("gfx/title_screen/logo.png", true);
	private final Texture joinPublicGameText = this.textures.loadTexture("gfx/title_screen/joining_public_game.png", true);
	private final Texture createPrivateGameText = this.textures.loadTexture("gfx/title_screen/creating_private_game.png", true);
	private final Texture joinPrivateGameText = this.textures.loadTexture("gfx/title_screen/joining_private_game.png", true);
	private final Texture chooseAnotherNameText = this.textures.loadTexture("gfx/title_screen/choose_another_name.png", true);
	private final Texture noSuchPrivateGameText = this.textures.loadTexture("gfx/title_screen/no_such_private_game.png", true);
	private final Texture waitingForOtherPlayersText = this.textures.loadTexture("gfx/title_screen/waiting_for_other_players.png", true);
	private final Texture waitingForFriendsText = this.textures.loadTexture("gfx/title_screen/waiting_for_friends.png", true);
	private final Texture failedText = this.textures.loadTexture("gfx/title_screen/failed.png", true);
	private final Texture serverFullText = this.textures.loadTexture("gfx/title_screen/server_full.png", true);
	private final Texture playerNameBoxTexture = this.textures.loadTexture("gfx/title_screen/player_name_box.png", true);
	private final Texture playersText = this.textures.loadTexture("gfx/title_screen/players.png", true);
	private final Texture yourNameText = this.textures.loadTexture("gfx/title_screen/your_name.png", true);
	private final Texture privateGameNameText = this.textures.loadTexture("gfx/title_screen/private_game_name.png", true);
	/**
	 * One texture and one Tile per slot. draw picks each tile's texture through tile.textureIndex,
	 * so that value must stay within 0..51.
	 */
	private final Texture [] tileTextures = new Texture [ 52 ];
	private final Tile [] tiles = new Tile [ 52 ];
	/**
	 * The worker threads fill this list when action code 3 has not yet arrived and code 21 does.
	 * draw reads it in STATE_WAITING_FOR_PLAYERS. Both sides hold the list's own monitor while
	 * doing so.
	 */
	private final List <String> playerNames = new ArrayList <String> ();
	private final Texture [] throbberFrames = new Texture [ 8 ];

	/**
	 * Several sprites share one image, for example the cancel, back and name-box images. Each
	 * keeps its own offset and disabled flag.
	 */
	private final Sprite playOfflineButton = new Sprite(
		"gfx/title_screen/play_offline_button.png", this.app.getAssetLoader () );
	private final Sprite playOnlineButton = new Sprite(
		"gfx/title_screen/play_online_button.png", this.app.getAssetLoader () );
	private final Sprite optionsButton = new Sprite(
		"gfx/title_screen/options_button.png", this.app.getAssetLoader () );
	private final Sprite highscoresButton =new Sprite(
		"gfx/title_screen/highscores_button.png", this.app.getAssetLoader () );
	private final Sprite exitButton = new Sprite(
		"gfx/title_screen/exit_button.png", this.app.getAssetLoader () );
	private final Sprite cancelJoinButton = new Sprite(
		"gfx/title_screen/cancel_button.png", this.app.getAssetLoader () );
	private final Sprite cancelButton = new Sprite(
		"gfx/title_screen/cancel_button.png", this.app.getAssetLoader () );
	private final Sprite playerNameBox = new Sprite(
		"gfx/title_screen/player_name_box.png", this.app.getAssetLoader () );
	private final Sprite helpButton = new Sprite(
		"gfx/title_screen/help_button.png", this.app.getAssetLoader () );
	private final Sprite moreGamesButton = new Sprite(
		"gfx/title_screen/more_games_button.png", this.app.getAssetLoader () );
	/**
	 * Built with two images. draw shows texture when sound is enabled and altTexture when it is
	 * off.
	 */
	private final Sprite soundButton = new Sprite(
		"gfx/title_screen/sound_on_button.png", "gfx/title_screen/sound_off_button.png", this.app.getAssetLoader () );
	private final Sprite aboutButton = new Sprite(
		"gfx/title_screen/about_button.png", this.app.getAssetLoader () );
	private final Sprite backButton = new Sprite(
		"gfx/title_screen/back_button.png", this.app.getAssetLoader () );
	private final Sprite joinPublicGameButton = new Sprite(
		"gfx/title_screen/join_public_game_button.png", this.app.getAssetLoader () );
	private final Sprite joinPrivateGameButton = new Sprite(
		"gfx/title_screen/join_private_game_button.png", this.app.getAssetLoader () );
	private final Sprite createPrivateGameButton = new Sprite(
		"gfx/title_screen/create_private_game_button.png", this.app.getAssetLoader () );
	private final Sprite createGameAdButton = new Sprite(
		"gfx/title_screen/create_private_game_button.png", this.app.getAssetLoader () );
	private final Sprite playerNameTopBox = new Sprite(
		"gfx/title_screen/player_name_box.png", this.app.getAssetLoader () );
	private final Sprite gameNameBox = new Sprite(
		"gfx/title_screen/player_name_box.png", this.app.getAssetLoader () );
	private final Sprite backFromPlayersButton = new Sprite(
		"gfx/title_screen/back_button.png", this.app.getAssetLoader () );
	private final Sprite twoPlayersButton = new Sprite(
		"gfx/title_screen/2_players_button.png", this.app.getAssetLoader () );
	private final Sprite threePlayersButton = new Sprite(
		"gfx/title_screen/3_players_button.png", this.app.getAssetLoader () );
	private final Sprite fourPlayersButton = new Sprite(
		"gfx/title_screen/4_players_button.png", this.app.getAssetLoader () );

	/**
	 * Loads the textures, builds the tiles and places every sprite. When the font language is
	 * "ar", the x positions of the setup widgets are mirrored.
	 */
	public TitleScreen ( GameServices app, Graphics graphics, float scaleX, float scaleY )
	{
		super ( app, graphics, scaleX, scaleY, true );
		this.background = this.textures.loadTexture ( "gfx/game/table.png", true );
		// i + 1 gives the file names "gfx/game/1.png" through "gfx/game/52.png". The second Tile
		// argument is i * 4, for example 0 for the first tile and 204 for the last.
		for ( int i = 0; i < this.tileTextures.length; i++ )
		{
			this.tileTextures [ i ] = this.textures.loadTexture ( "gfx/game/" + ( i + 1 ) + ".png", true );
			this.tiles [ i ] = new Tile ( i, i * 4 );
			// Every tile gets the same 23 vertices. All x values are among 125, 194, 263, 332,
			// 401, 470, 539 and 605, and every y is 30 or 354.
			this.tiles [ i ].addVertex ( 605, 30 );
			this.tiles [ i ].addVertex ( 605, 354 );
			this.tiles [ i ].addVertex ( 125, 354 );
			this.tiles [ i ].addVertex ( 125, 30 );
			this.tiles [ i ].addVertex ( 605, 354 );
			this.tiles [ i ].addVertex ( 605, 30 );
			this.tiles [ i ].addVertex ( 125, 354 );
			this.tiles [ i ].addVertex ( 125, 30 );
			this.tiles [ i ].addVertex ( 194, 30 );
			this.tiles [ i ].addVertex ( 194, 354 );
			this.tiles [ i ].addVertex ( 263, 354 );
			this.tiles [ i ].addVertex ( 263, 30 );
			this.tiles [ i ].addVertex ( 332, 30 );
			this.tiles [ i ].addVertex ( 332, 354 );
			this.tiles [ i ].addVertex ( 401, 354 );
			this.tiles [ i ].addVertex ( 401, 30 );
			this.tiles [ i ].addVertex ( 470, 30 );
			this.tiles [ i ].addVertex ( 470, 354 );
			this.tiles [ i ].addVertex ( 539, 354 );
			this.tiles [ i ].addVertex ( 539, 30 );
			this.tiles [ i ].addVertex ( 605, 30 );
			this.tiles [ i ].addVertex ( 605, 354 );
			this.tiles [ i ].addVertex ( 125, 30 );
		}
		// The literal "0" before i yields "large_progress_throbber00.png" through
		// "large_progress_throbber07.png". This naming only works while there are fewer than ten
		// frames.
		for ( int i = 0; i < this.throbberFrames.length; i++ )
			this.throbberFrames [ i ] = this.textures.loadTexture ( "gfx/title_screen/large_progress_throbber0" + i + ".png", true );

		// Offsets are in the unscaled layout that draw scales by scaleX and scaleY. Some sprites
		// share a spot but appear in different states: help sits where play-offline does, sound
		// where options does, more-games where play-online does and about where highscores does. A
		// tap therefore only reaches the sprite tested in the current state.
		this.playOfflineButton.offsetX = 125;
		this.playOfflineButton.offsetY = 151;

		this.playOnlineButton.offsetX = 464;
		this.playOnlineButton.offsetY = 151;

		this.optionsButton.offsetX = 125;
		this.optionsButton.offsetY = 258;
		
		this.highscoresButton.offsetX = 464;
		this.highscoresButton.offsetY = 258;

		// Exit, cancel and back all sit at (295, 365). They are told apart only by the state that
		// tests them.
		this.exitButton.offsetX = 295;
		this.exitButton.offsetY = 365;
		
		this.cancelJoinButton.offsetX = 295;
		this.cancelJoinButton.offsetY = 315;
		
		this.cancelButton.offsetX = 295;
		this.cancelButton.offsetY = 365;
		
		this.playerNameBox.offsetX = 262;
		this.playerNameBox.offsetY = 44;
		
		this.helpButton.offsetX = 125;
		this.helpButton.offsetY = 151;
		
		this.moreGamesButton.offsetX = 464;
		this.moreGamesButton.offsetY = 151;

		this.soundButton.offsetX = 125;
		this.soundButton.offsetY = 258;
		
		this.aboutButton.offsetX = 464;
		this.aboutButton.offsetY = 258;
		
		this.backButton.offsetX = 295;
		this.backButton.offsetY = 365;

		this.joinPublicGameButton.offsetX = 295;
		this.joinPublicGameButton.offsetY = 44;

		this.joinPrivateGameButton.offsetX = 295;
		this.joinPrivateGameButton.offsetY = 151;

		this.createPrivateGameButton.offsetX = 295;
		this.createPrivateGameButton.offsetY = 258;
		

		// The create button and backFromPlayersButton share y 353 on the setup screen, at x 495
		// and x 95.
		this.createGameAdButton.offsetX = 495;
		this.createGameAdButton.offsetY = 353;

		// With "ar", the name and game-name boxes move from x 462 to x 63. draw repeats the same
		// choice for their text rectangles.
		this.playerNameTopBox.offsetX = app.getFont ().getLanguage ().equals ( "ar" ) ? 63 : 462;
		this.playerNameTopBox.offsetY = 149;
		
		this.gameNameBox.offsetX = app.getFont ().getLanguage ().equals ( "ar" ) ? 63 : 462;
		this.gameNameBox.offsetY = 262;
		
		this.backFromPlayersButton.offsetX = 95;
		this.backFromPlayersButton.offsetY = 353;
		
		// The three count buttons sit at 457, 560 and 664, or at 68, 172 and 275 with "ar". That
		// keeps a spacing of about 103 pixels either way.
		this.twoPlayersButton.offsetX = app.getFont ().getLanguage ().equals ( "ar" ) ? 68 : 457;
		this.twoPlayersButton.offsetY = 59;
		
		this.threePlayersButton.offsetX = app.getFont ().getLanguage ().equals ( "ar" ) ? 172 : 560;
		this.threePlayersButton.offsetY = 59;
		
		this.fourPlayersButton.offsetX = app.getFont ().getLanguage ().equals ( "ar" ) ? 275 : 664;
		this.fourPlayersButton.offsetY = 59;
		
		this.context.setMessage ( "" );
		
		// The more-games option is shown only when the level lacks the "apk" feature.
		this.showMoreGames = !app.getLevel ().hasFeature ( "apk" );
	}

	/**
	 * Disconnecting ends the worker thread's connection, and its failure branches then skip
	 * STATE_FAILED because state has changed. Cancelling from STATE_CREATING_PRIVATE returns to
	 * the setup screen. Every other state, including STATE_WAITING_FOR_PLAYERS after creating a
	 * game, returns to the online menu.
	 */
	private void cancelJoin ()
	{
		this.app.getNetworkClient ().disconnect ();
		this.state = this.state == STATE_CREATING_PRIVATE ? STATE_PRIVATE_GAME_SETUP : STATE_ONLINE_MENU;
	}
	
	/**
	 * Sets STATE_CREATING_PRIVATE before starting the thread, because the thread's failure checks
	 * compare against that value. update calls this from the setup screen and when the context
	 * requests a start.
	 */
	private void createPrivateGame ( final String gameName, final int playerCount )
	{
		this.isPublicGame = false;
		this.state = STATE_CREATING_PRIVATE;
		this.playerNames.clear ();
		new Thread ()
		{
			@Override
			public void run ()
			{
				NetworkClient client = TitleScreen.this.app.getNetworkClient ();
				client.connect ();
				// A failed connect leaves the thread. STATE_FAILED is written only if the user has
				// not cancelled in the meantime.
				if ( !client.isConnected () )
				{
					if ( TitleScreen.this.state == STATE_CREATING_PRIVATE )
						TitleScreen.this.state = STATE_FAILED;
					return;
				}
				// Reply 19 leads to STATE_NAME_TAKEN and reply 2 to STATE_SERVER_FULL; both
				// branches disconnect. Any other reply counts as success and moves to waiting for
				// players.
				int response = client.createPrivateGame ( 
					TitleScreen.this.settings.getPlayerName (), gameName, playerCount, TitleScreen.this.settings.getPlayerId () );
				if ( !client.isConnected () )
				{
					if ( TitleScreen.this.state == STATE_CREATING_PRIVATE )
						TitleScreen.this.state = STATE_FAILED;
					return;
				}
				if ( response == 19 )
				{
					TitleScreen.this.state = STATE_NAME_TAKEN;
					client.disconnect ();
					return;
				}
				else if ( response == 2 )
				{
					TitleScreen.this.state = STATE_SERVER_FULL;
					client.disconnect ();
					return;
				}
				TitleScreen.this.state = STATE_WAITING_FOR_PLAYERS;
				boolean readyToPlay = false;
				// Each line has the form "code:field:field...". For example, "21:alpha:beta"
				// replaces playerNames with [alpha, beta], and a line starting with 3 ends the
				// wait. A line whose first field is not an integer falls into the empty catch and
				// is skipped.
				while ( !readyToPlay && client.isConnected () )
				{
					String line = client.readLineOrNull ();
					// A null line ends the thread without writing state.
					if ( line == null )
						return;
					String [] parts = line.split ( ":" );
					try
					{
						int actionCode = Integer.parseInt ( parts [ 0 ] );
						TitleScreen.this.app.getLog ().log ( "Got back " + line );
						if ( actionCode == 3 )
							readyToPlay = true;
						else if ( actionCode == 21 )
						{
							synchronized ( TitleScreen.this.playerNames )
							{
								TitleScreen.this.playerNames.clear ();
								for ( int i = 1; i < parts.length; i++ )
									TitleScreen.this.playerNames.add ( parts [ i ] );
							}
						}
					}
					catch ( NumberFormatException e )
					{}
				}
				// The loop also stops on disconnect. That case is reported as STATE_FAILED only
				// while the screen still shows the waiting state.
				if ( !client.isConnected () )
				{
					if ( TitleScreen.this.state == STATE_WAITING_FOR_PLAYERS )
						TitleScreen.this.state = STATE_FAILED;
					return;
				}
				
				// Input is prepared before the state flips to STATE_IN_GAME, so the screen leaves
				// the lobby only after the play mode is set. Only this path also clears the join
				// wait flag.
				TitleScreen.this.context.setJoinWait ( false );
				TitleScreen.this.context.setPlayMode ( 1 );
				TitleScreen.this.context.restartFade ();
				TitleScreen.this.state = STATE_IN_GAME;
			}
		}.start ();
	}
	
	/**
	 * Advances the fade and acts only once it has finished. From the title it moves to the main
	 * menu; in the listed states it hands control to another screen through setScreenId.
	 */
	private void updateFade ()
    {
        // poll advances the fade first, so isReady reflects this frame. update calls this method
        // only when the canvas was not ready.
        Canvas canvas = this.context.getCanvas ();
        canvas.poll ();
        if ( canvas.isReady () )
        {
            if ( this.state == STATE_TITLE )
            {
                // The title state needs no input: the first fade to finish after enter moves
                // straight to the main menu.
                this.state = STATE_MAIN_MENU;
            }

            else
            {
	            // Each of these states maps to its own screen id. Any other state is left
	            // unchanged.
	            if ( this.state == STATE_IN_GAME )
	            	this.context.setScreenId ( 2 );
	            else if ( this.state == STATE_HELP )
	            	this.context.setScreenId ( 3 );
	            else if ( this.state == STATE_ABOUT )
	            	this.context.setScreenId ( 4 );
	            else if ( this.state == STATE_MORE_GAMES )
	            	this.context.setScreenId ( 5 );
	            else if ( this.state == STATE_HIGHSCORES )
	            	this.context.setScreenId ( 6 );
            }
        }
    }

	/**
	 * Unlike createPrivateGame, this method does not set the state. update sets
	 * STATE_JOINING_PRIVATE just before calling it, and the thread's failure checks compare
	 * against that value.
	 */
	private void joinPrivateGame ( final String gameName )
	{
		this.isPublicGame = false;
		this.playerNames.clear ();
		new Thread ()
		{
			@Override
			public void run ()
			{
				NetworkClient client = TitleScreen.this.app.getNetworkClient ();
				client.connect ();
				if ( !client.isConnected () )
				{
					if ( TitleScreen.this.state == STATE_JOINING_PRIVATE )
						TitleScreen.this.state = STATE_FAILED;
					return;
				}
				int response = client.joinPrivateGame ( TitleScreen.this.settings.getPlayerName (), gameName, TitleScreen.this.settings.getPlayerId () );
				if ( !client.isConnected () )
				{
					if ( TitleScreen.this.state == STATE_JOINING_PRIVATE )
						TitleScreen.this.state = STATE_FAILED;
					return;
				}
				// Reply 20 leads to STATE_NO_SUCH_PRIVATE_GAME and reply 2 to STATE_SERVER_FULL,
				// each after disconnecting. Any other reply is taken as joined.
				if ( response == 20 )
				{
					TitleScreen.this.state = STATE_NO_SUCH_PRIVATE_GAME;
					client.disconnect ();
					return;
				}
				else if ( response == 2 )
				{
					TitleScreen.this.state = STATE_SERVER_FULL;
					client.disconnect ();
					return;
				}
				TitleScreen.this.state = STATE_WAITING_FOR_PLAYERS;
				boolean readyToPlay = false;
				// Same line protocol as in createPrivateGame: code 3 ends the wait and code 21
				// replaces the player list with the fields after the code.
				while ( !readyToPlay && client.isConnected () )
				{
					String line = client.readLineOrNull ();
					if ( line == null )
						return;
					String [] parts = line.split ( ":" );
					try
					{
						int actionCode = Integer.parseInt ( parts [ 0 ] );
						TitleScreen.this.app.getLog ().log ( "Got back " + line );
						if ( actionCode == 3 )
							readyToPlay = true;
						else if ( actionCode == 21 )
						{
							synchronized ( TitleScreen.this.playerNames )
							{
								TitleScreen.this.playerNames.clear ();
								for ( int i = 1; i < parts.length; i++ )
									TitleScreen.this.playerNames.add ( parts [ i ] );
							}
						}
					}
					catch ( NumberFormatException e )
					{}
				}
				if ( !client.isConnected () )
				{
					if ( TitleScreen.this.state == STATE_WAITING_FOR_PLAYERS )
						TitleScreen.this.state = STATE_FAILED;
					return;
				}
				
				// STATE_IN_GAME is set last, after the play mode and fade, so updateFade switches
				// to screen id 2 only once the fade completes.
				TitleScreen.this.context.setPlayMode ( 1 );
				TitleScreen.this.context.restartFade ();
				TitleScreen.this.state = STATE_IN_GAME;
			}
		}.start ();
	}

	/**
	 * Joins a public game on a new thread. The caller must already have set
	 * STATE_JOINING_PUBLIC.
	 */
	private void joinPublicGame ()
	{
		this.isPublicGame = true;
		this.playerNames.clear ();
		new Thread ()
		{
			@Override
			public void run ()
			{
				NetworkClient client = TitleScreen.this.app.getNetworkClient ();
				client.connect ();
				if ( !client.isConnected () )
				{
					if ( TitleScreen.this.state == STATE_JOINING_PUBLIC )
						TitleScreen.this.state = STATE_FAILED;
					return;
				}
				// Reply 2 is the only reply handled separately here. Any other value proceeds to
				// waiting for players.
				int result = client.joinPublicGame ( TitleScreen.this.settings.getPlayerName (), TitleScreen.this.settings.getPlayerId () );
				if ( !client.isConnected () )
				{
					if ( TitleScreen.this.state == STATE_JOINING_PUBLIC )
						TitleScreen.this.state = STATE_FAILED;
					return;
				}
				if ( result == 2 )
				{
					TitleScreen.this.state = TitleScreen.STATE_SERVER_FULL;
					client.disconnect ();
					return;
				}
				if ( !client.isConnected () )
				{
					if ( TitleScreen.this.state == STATE_JOINING_PUBLIC )
						TitleScreen.this.state = STATE_FAILED;
					return;
				}
				TitleScreen.this.state = STATE_WAITING_FOR_PLAYERS;
				boolean readyToPlay = false;
				// Reads lines until code 3 arrives or the connection drops. Code 21 refreshes
				// playerNames under its monitor, so draw fills the four name boxes from the latest
				// list.
				while ( !readyToPlay && client.isConnected () )
				{
					String line = client.readLineOrNull ();
					if ( line == null )
						return;
					String [] parts = line.split ( ":" );
					try
					{
						int actionCode = Integer.parseInt ( parts [ 0 ] );
						TitleScreen.this.app.getLog ().log ( "Got back " + line );
						if ( actionCode == 3 )
							readyToPlay = true;
						else if ( actionCode == 21 )
						{
							synchronized ( TitleScreen.this.playerNames )
							{
								TitleScreen.this.playerNames.clear ();
								for ( int i = 1; i < parts.length; i++ )
									TitleScreen.this.playerNames.add ( parts [ i ] );
							}
						}
					}
					catch ( NumberFormatException e )
					{}
				}
				if ( !client.isConnected () )
				{
					if ( TitleScreen.this.state == STATE_WAITING_FOR_PLAYERS )
						TitleScreen.this.state = STATE_FAILED;
					return;
				}
				
				TitleScreen.this.context.setPlayMode ( 1 );
				TitleScreen.this.context.restartFade ();
				TitleScreen.this.state = STATE_IN_GAME;
			}
		}.start ();
	}

	/**
	 * Flips the stored setting and then reads it back to choose the action: off stops the music,
	 * on restarts the default music.
	 */
	private void toggleSound ()
	{
		SoundManager music = this.app.getSoundManager ();
		this.settings.setSoundEnabled ( !this.settings.isSoundEnabled () );
		if ( !this.settings.isSoundEnabled () )
			music.stopMusic ();
		else
			music.playDefaultMusic ( true );
	}
	
	@Override
	public void update ()
	{
		Assets assets = this.app.getAssets ();
		// Input is read every frame, before the pause check.
		Input input = assets.readInput ();
		TouchPoint touch = new TouchPoint ( input.x, input.y, input.down );
		if ( this.context.isPaused () )
		{
			return;
		}
		
		// The start flag is cleared before use, so a request creates at most one game. The game
		// uses the name and player count stored in the context.
		if ( this.context.isStartRequested () )
		{
			this.context.setStartRequested ( false );
			this.createPrivateGame ( this.context.getGameName (), this.context.getPlayerCount () );
		}
		
		// Tiles keep animating during fades, because their update runs before the fade check.
		for ( Tile tile : tiles )
			tile.update ();
		
		// Until the fade has finished, updateFade() handles this frame and nothing below runs.
		if ( !this.context.getCanvas ().isReady () )
        {
			updateFade();
        	return;
        }
		// Pending sync is a one-shot flag. It is cleared and syncing is set in the same frame, so
		// message 10 is sent only once per request.
		if ( this.context.isSyncPending () )
		{
			this.context.setSyncPending ( false );
			this.context.setSyncing ( true );
			Handler.mainHandler.sendEmptyMessage ( 10 );
		}
		// While the context is busy, no popup or menu input is handled.
		if ( this.context.isBusy () )
			return;
		if ( this.popup.open )
		{
			this.popup.handleTouch ( touch, this.context.isBackPressed () );
			// While the popup is open, every frame forces the setup state and skips the state
			// switch below. In this class, popup.show is called only from the setup screen's
			// create button.
			this.state = STATE_PRIVATE_GAME_SETUP;
			// Host mode and message 4 are sent only when question 1 (the advert) was answered
			// yes (selected 1).
			if ( this.popup.getQuestionId () == 1 && this.popup.selected == 1 )
			{
				this.context.setHostMode ( true );
				Handler.mainHandler.sendEmptyMessage ( 4 );
			}
			return;
		}
		switch ( this.state )
		{
			case STATE_TITLE:
			break;
			case STATE_MAIN_MENU:
				// The branches form an else-if chain, so at most one action runs per frame, in the
				// order listed.
				if ( Tap.isTapped ( this.playOfflineButton, touch ) )
				{
					this.app.getSoundManager ().playSoundEffect ( "sound/328118__tealbird__pop-7.mp3" );
					// Offline play uses play mode 0. Every online path sets play mode 1 before
					// entering the game.
					this.context.setPlayMode ( 0 );
					this.state = STATE_IN_GAME;
					this.context.restartFade ();
				}
				else if ( Tap.isTapped ( this.playOnlineButton, touch ) )
				{
					this.app.getSoundManager ().playSoundEffect ( "sound/328118__tealbird__pop-7.mp3" );
					this.state = STATE_ONLINE_MENU;
				}
				else if ( Tap.isTapped ( this.optionsButton, touch ) )
				{
					this.app.getSoundManager ().playSoundEffect ( "sound/328118__tealbird__pop-7.mp3" );
					this.state = STATE_OPTIONS;
				}
				else if ( this.context.isBackPressed () || Tap.isTapped ( this.exitButton, touch ) )
				{
					// Message -1 goes to the main handler. The back key is tested before the
					// highscores button, so it wins if both happen in the same frame.
					this.app.getSoundManager ().playSoundEffect ( "sound/328118__tealbird__pop-7.mp3" );
					Handler.mainHandler.sendEmptyMessage ( -1 );
				}
				else if ( Tap.isTapped ( this.highscoresButton, touch ) )
				{
					this.app.getSoundManager ().playSoundEffect ( "sound/328118__tealbird__pop-7.mp3" );
					this.state = STATE_HIGHSCORES;
					this.context.restartFade ();
				}
			break;
			case STATE_ONLINE_MENU:
				if ( Tap.isTapped ( joinPublicGameButton, touch ) )
				{
					this.app.getSoundManager ().playSoundEffect ( "sound/328118__tealbird__pop-7.mp3" );
					// The state is set before the thread starts. The thread's
					// STATE_JOINING_PUBLIC checks rely on this state.
					this.state = STATE_JOINING_PUBLIC;
					this.joinPublicGame ();
				}
				else if ( Tap.isTapped ( this.createPrivateGameButton, touch ) )
				{
					this.app.getSoundManager ().playSoundEffect ( "sound/328118__tealbird__pop-7.mp3" );
					this.state = STATE_PRIVATE_GAME_SETUP;
				}
				else if ( Tap.isTapped ( this.joinPrivateGameButton, touch ) )
				{
					this.app.getSoundManager ().playSoundEffect ( "sound/328118__tealbird__pop-7.mp3" );
					// Dialog mode 1 holds STATE_ENTERING_PRIVATE_NAME until the mode is 0 again; only
					// then is the game name read.
					this.context.setDialogMode ( 1 );
					// The string object selects the dialog. "0" is sent for the player name boxes,
					// "1" for the game name box and "2" here for joining by name.
					Message message = Message.obtain ( Handler.mainHandler, 8,
						"2" );
					Handler.mainHandler.sendMessage ( message );
					this.state = STATE_ENTERING_PRIVATE_NAME;
				}
				else if ( this.context.isBackPressed () || Tap.isTapped ( this.backButton, touch ) )
				{
					this.app.getSoundManager ().playSoundEffect ( "sound/328118__tealbird__pop-7.mp3" );
					this.state = STATE_MAIN_MENU;
				}
			break;
			// All four error screens share one exit back to the online menu. This includes
			// STATE_NAME_TAKEN, which only the create flow produces.
			case STATE_FAILED:
			case STATE_NAME_TAKEN:
			case STATE_NO_SUCH_PRIVATE_GAME:
			case STATE_SERVER_FULL:
				if ( this.context.isBackPressed () || Tap.isTapped ( this.backButton, touch ) )
				{
					this.app.getSoundManager ().playSoundEffect ( "sound/328118__tealbird__pop-7.mp3" );
					this.state = STATE_ONLINE_MENU;
				}
			break;
			case STATE_OPTIONS:
				// wait until the text input dialog is closed
				if ( this.context.getDialogMode () == 0 )
				{
					if ( Tap.isTapped ( this.playerNameBox, touch ) )
					{
						this.app.getSoundManager ().playSoundEffect ( "sound/328118__tealbird__pop-7.mp3" );
						// Dialog mode 1 marks the text input dialog as open. STATE_OPTIONS ignores all
						// taps until the mode is 0 again.
						this.context.setDialogMode ( 1 );
						Message message = Message.obtain ( Handler.mainHandler, 8,
							"0" );
						Handler.mainHandler.sendMessage ( message );
					}			
					else if ( Tap.isTapped ( this.helpButton, touch ) )
					{
						this.app.getSoundManager ().playSoundEffect ( "sound/328118__tealbird__pop-7.mp3" );
						this.state = STATE_HELP;
						this.context.restartFade ();
					}
					else if ( Tap.isTapped ( this.soundButton, touch ) )
					{
						// The click is played after toggling, once the new setting is in place.
						this.toggleSound ();
						this.app.getSoundManager ().playSoundEffect ( "sound/328118__tealbird__pop-7.mp3" );
					}
					else if ( Tap.isTapped ( this.aboutButton, touch ) )
					{
						this.app.getSoundManager ().playSoundEffect ( "sound/328118__tealbird__pop-7.mp3" );
						this.state = STATE_ABOUT;
						this.context.restartFade ();
					}
					else if ( this.showMoreGames && Tap.isTapped ( this.moreGamesButton, touch ) )
					{
						this.app.getSoundManager ().playSoundEffect ( "sound/328118__tealbird__pop-7.mp3" );
						this.state = STATE_MORE_GAMES;
						this.context.restartFade ();
					}
					else if ( this.context.isBackPressed () || Tap.isTapped ( this.backButton, touch ) )
					{
						this.app.getSoundManager ().playSoundEffect ( "sound/328118__tealbird__pop-7.mp3" );
						this.state = STATE_MAIN_MENU;
					}
				}
			break;
			case STATE_PRIVATE_GAME_SETUP:
				// The count buttons only store 2, 3 or 4 in the context. draw marks the buttons
				// for the other counts as disabled.
				if ( Tap.isTapped ( this.twoPlayersButton, touch ) )
				{
					this.app.getSoundManager ().playSoundEffect ( "sound/328118__tealbird__pop-7.mp3" );
					this.context.setPlayerCount ( 2 );
				}
				else if ( Tap.isTapped ( this.threePlayersButton, touch ) )
				{
					this.app.getSoundManager ().playSoundEffect ( "sound/328118__tealbird__pop-7.mp3" );
					this.context.setPlayerCount ( 3 );
				}
				else if ( Tap.isTapped ( this.fourPlayersButton, touch ) )
				{
					this.app.getSoundManager ().playSoundEffect ( "sound/328118__tealbird__pop-7.mp3" );
					this.context.setPlayerCount ( 4 );
				}
				else if ( Tap.isTapped ( this.gameNameBox, touch ) )
				{
					this.app.getSoundManager ().playSoundEffect ( "sound/328118__tealbird__pop-7.mp3" );
					this.context.setDialogMode ( 1 );
					Message message = Message.obtain ( Handler.mainHandler, 8,
						"1" );
					Handler.mainHandler.sendMessage ( message );
				}
				else if ( Tap.isTapped ( this.playerNameTopBox, touch ) )
				{
					this.app.getSoundManager ().playSoundEffect ( "sound/328118__tealbird__pop-7.mp3" );
					this.context.setDialogMode ( 1 );
					Message message = Message.obtain ( Handler.mainHandler, 8,
						"0" );
					Handler.mainHandler.sendMessage ( message );
				}
				else if ( this.context.isBackPressed () || Tap.isTapped ( this.backFromPlayersButton, touch ) )
				{
					this.app.getSoundManager ().playSoundEffect ( "sound/328118__tealbird__pop-7.mp3" );
					this.state = STATE_ONLINE_MENU;
				}
				else if ( Tap.isTapped ( this.createGameAdButton, touch ) )
				{
					this.app.getSoundManager ().playSoundEffect ( "sound/328118__tealbird__pop-7.mp3" );
			    	String gameName = this.context.getGameName ();
			    	// For a private game, an advert that is available and not yet watched leads to
			    	// popup question 1 instead of creating the game. The popup branch above reacts
			    	// to a yes on that question.
			    	if ( this.context.isPrivateGame () )
			    	{
			    		if ( !this.context.isAdvertAvailable () || this.context.isAdvertWatched () )
			    			this.createPrivateGame ( gameName, this.context.getPlayerCount () );
			    		else
			    			this.popup.show ( "Watch an advert to create a private game?", 1 );
			    	}
			    	else
			    		this.createPrivateGame ( gameName, this.context.getPlayerCount () );
				}
				// Recomputed every frame after the taps are handled. For example, a player count
				// of 0 or an empty game name disables the create button.
				this.createGameAdButton.disabled = this.context.getPlayerCount () == 0 || this.context.getGameName ().isEmpty ();
			break;
			case STATE_ENTERING_PRIVATE_NAME:
				// wait until the text input dialog is closed
				if ( this.context.getDialogMode () == 0 )
				{
					String gameName = this.context.getGameName ();
					// An empty or null name returns to the online menu. Otherwise the state is set
					// before joinPrivateGame starts its thread.
					if ( gameName == null || gameName.length () <= 0 )
					{
						this.state = STATE_ONLINE_MENU;
					}
					else
					{
						this.state = STATE_JOINING_PRIVATE;
						this.joinPrivateGame ( gameName );
					}
				}
			break;
			case STATE_JOINING_PUBLIC:
			case STATE_JOINING_PRIVATE:
			case STATE_CREATING_PRIVATE:
				// Pre-decrement: ticks at 0 becomes -1, which advances the frame and resets ticks
				// to 4. After frame 7 the index wraps to 0.
				if ( --this.throbberFrameTicks < 0 )
				{
					if ( ++this.throbberFrame >= this.throbberFrames.length )
						this.throbberFrame = 0;
					this.throbberFrameTicks = 4;
				}
				if ( this.context.isBackPressed () || Tap.isTapped ( this.cancelButton, touch ) )
				{
					this.app.getSoundManager ().playSoundEffect ( "sound/328118__tealbird__pop-7.mp3" );
					this.cancelJoin ();
				}
			break;
			case STATE_WAITING_FOR_PLAYERS:
				// The same throbber step as the joining states, so the animation continues without
				// a jump when a join moves to waiting.
				if ( --this.throbberFrameTicks < 0 )
				{
					if ( ++this.throbberFrame >= this.throbberFrames.length )
						this.throbberFrame = 0;
					this.throbberFrameTicks = 4;
				}
				if ( this.context.isBackPressed () || Tap.isTapped ( this.cancelButton, touch ) )
				{
					this.app.getSoundManager ().playSoundEffect ( "sound/328118__tealbird__pop-7.mp3" );
					this.cancelJoin ();
				}
			break;
		}
	}

	@Override
	public void draw ( GL10 gl )
	{
		// Scaling happens once, so every coordinate below is in the unscaled layout. The z scale
		// is 0, which flattens depth.
		gl.glClear ( GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT );
		gl.glLoadIdentity ();
		gl.glScalef ( this.scaleX, this.scaleY, 0 );
		this.spriteBatch.begin ();
		this.spriteBatch.translate ( 0, 0 );
		this.spriteBatch.drawTexture ( this.background, 0, 0 );
		for ( Tile tile : tiles )
			this.spriteBatch.drawTexture ( this.tileTextures [ tile.textureIndex ], (int)tile.x, (int)tile.y );
		// The whole 800x480 layout is dimmed after the tiles and before any widgets, so menus draw
		// over the dimmed table. States with no case below, such as STATE_IN_GAME during its fade,
		// show only this backdrop.
		ScreenFx.dim ( 0, 0, 800, 480, 0.0f, 0.0f, 0.0f, 0.3f, this.spriteBatch );
		switch ( this.state )
		{
			case STATE_TITLE:
			break;
			case STATE_MAIN_MENU:
				this.spriteBatch.drawTexture ( this.logoTexture, 165, 55 );
				this.drawButton ( this.playOfflineButton );
				this.drawButton ( this.playOnlineButton );
				this.drawButton ( this.optionsButton );
				this.drawButton ( this.highscoresButton );
				this.drawButton ( this.exitButton );
			break;
			case STATE_ONLINE_MENU:
			// STATE_ENTERING_PRIVATE_NAME keeps the online menu drawn behind the text dialog.
			case STATE_ENTERING_PRIVATE_NAME:
				this.drawButton ( joinPublicGameButton );
				this.drawButton ( createPrivateGameButton );
				this.drawButton ( joinPrivateGameButton );
				this.drawButton ( backButton );
			break;
			case STATE_FAILED:
				this.spriteBatch.drawTexture ( this.failedText, 209, 33 );
				this.drawButton ( this.backButton );
			break;
			case STATE_OPTIONS:
				// textRect is shared and is rewritten before every drawText. The name is measured
				// at size 30 and drawn at 20 if wider than 275; for example, a 300-pixel name uses
				// 20.
				Rect rect = this.textRect;
				rect.x = 262;
				rect.y = 44;
				rect.width = 275;
				rect.height = 68;
				int size = this.font.measureWidth ( 0, this.settings.getPlayerName (), 30 ) > 275 ? 20 : 30;
				this.font.drawText ( 0, 1, this.settings.getPlayerName (), size, textRect, 1, 1, 0, null );
				this.drawButton ( this.playerNameBox );	
				// The sound button draws a default button background first and then one of its two
				// images, chosen by the current setting.
				this.drawDefaultButtonAt ( this.soundButton.offsetX, this.soundButton.offsetY );
				this.spriteBatch.drawTexture ( this.settings.isSoundEnabled () ? this.soundButton.texture : this.soundButton.altTexture,
					this.soundButton.offsetX, this.soundButton.offsetY );
				if ( this.showMoreGames )
					this.drawButton ( this.moreGamesButton );
				this.drawButton ( this.helpButton );
				this.drawButton ( this.aboutButton );
				this.drawButton ( this.backButton );
			break;
			case STATE_PRIVATE_GAME_SETUP:
			case STATE_PRIVATE_GAME_SETUP_2:
				// The disabled flags make drawTinyButton render every count except the chosen one
				// as disabled. They are reset to false after drawing, so they only hold within
				// this draw.
				this.twoPlayersButton.disabled = this.context.getPlayerCount () != 2;
				this.threePlayersButton.disabled = this.context.getPlayerCount () != 3;
				this.fourPlayersButton.disabled = this.context.getPlayerCount () != 4;
				
				this.spriteBatch.drawTexture ( this.playersText, this.app.getFont ().getLanguage ().equals ( "ar" ) ? 522 : 121, 67 );
				this.spriteBatch.drawTexture ( this.yourNameText, this.app.getFont ().getLanguage ().equals ( "ar" ) ? 489 : 89, 161 );
				this.spriteBatch.drawTexture ( this.privateGameNameText, this.app.getFont ().getLanguage ().equals ( "ar" ) ? 476 : 76, 272 );
				
				this.drawTinyButton ( this.twoPlayersButton );
				this.drawTinyButton ( this.threePlayersButton );
				this.drawTinyButton ( this.fourPlayersButton );
				
				this.drawButton ( this.backFromPlayersButton );
				
				this.drawButton ( this.createGameAdButton );

				size = this.font.measureWidth ( 0, this.settings.getPlayerName (), 30 ) > 275 ? 20 : 30;
				this.textRect.x = this.app.getFont ().getLanguage ().equals ( "ar" ) ? 63 : 462;
				this.textRect.y = 149;
				this.textRect.width = 275;
				this.textRect.height = 68;
				this.font.drawText ( 0, 1, this.settings.getPlayerName (), size, this.textRect, 1, 1, 0, null );
				this.drawButton ( this.playerNameTopBox );
				
				size = this.font.measureWidth ( 0, this.context.getGameName (), 30 ) > 275 ? 20 : 30;
				this.textRect.x = this.app.getFont ().getLanguage ().equals ( "ar" ) ? 63 : 462;
				this.textRect.y = 262;
				this.textRect.width = 275;
				this.textRect.height = 68;
				this.font.drawText ( 0, 1, this.context.getGameName (), size, this.textRect, 1, 1, 0, null );
				this.drawButton ( this.gameNameBox );
				
				this.twoPlayersButton.disabled = false;
				this.threePlayersButton.disabled = false;
				this.fourPlayersButton.disabled = false;
			break;
			case STATE_JOINING_PUBLIC:
				this.spriteBatch.drawTexture ( this.joinPublicGameText, 194, 33 );
				this.spriteBatch.drawTexture ( this.throbberFrames [ this.throbberFrame ], 365, 216 );
				this.drawButton ( this.cancelButton );
			break;
			case STATE_NAME_TAKEN:
				this.spriteBatch.drawTexture ( this.chooseAnotherNameText, 172, 33 );
				this.drawButton ( this.backButton );
			break;
			case STATE_NO_SUCH_PRIVATE_GAME:
				this.spriteBatch.drawTexture ( this.noSuchPrivateGameText, 229, 33 );
				this.drawButton ( this.backButton );
			break;
			case STATE_CREATING_PRIVATE:
				this.spriteBatch.drawTexture ( this.createPrivateGameText, 183, 33 );
				this.spriteBatch.drawTexture ( this.throbberFrames [ this.throbberFrame ], 365, 216 );
				this.drawButton ( this.cancelButton );
			break;
			case STATE_JOINING_PRIVATE:
				this.spriteBatch.drawTexture ( this.joinPrivateGameText, 183, 33 );
				this.spriteBatch.drawTexture ( this.throbberFrames [ this.throbberFrame ], 365, 216 );
				this.drawButton ( this.cancelButton );
			break;
			case STATE_WAITING_FOR_PLAYERS:
				if ( this.isPublicGame )
					this.spriteBatch.drawTexture ( this.waitingForOtherPlayersText, 63, 45 );
				else
					this.spriteBatch.drawTexture ( this.waitingForFriendsText, 63, 45 );
				// All four boxes are drawn whatever the player count, and names fill them in list
				// order.
				this.spriteBatch.drawTexture ( this.playerNameBoxTexture, 33, 168 );
				this.spriteBatch.drawTexture ( this.playerNameBoxTexture, 492, 168 );
				this.spriteBatch.drawTexture ( this.playerNameBoxTexture, 33, 243 );
				this.spriteBatch.drawTexture ( this.playerNameBoxTexture, 492, 243 );
				// Holds the same monitor the worker threads use, so a list replaced during drawing
				// is never seen half-filled.
				synchronized ( this.playerNames )
				{
					this.textRect.height = 66;
					this.textRect.width = 273;
					int nameIndex = 0;
					for ( String name : this.playerNames )
					{
						// Stops after the fourth slot, so with five names only the first four are
						// drawn.
						if ( nameIndex >= TitleScreen.nameBoxXs.length || nameIndex >= TitleScreen.nameBoxYs.length )
							break;
						this.textRect.x = TitleScreen.nameBoxXs [ nameIndex ];
						this.textRect.y = TitleScreen.nameBoxYs [ nameIndex ];
						size = this.font.measureWidth ( 0, name, 30 ) > 275 ? 20 : 30;
						this.font.drawText ( 0, 1, name, size, this.textRect, 1, 1, 0, null );
						++nameIndex;
					}
				}
				this.spriteBatch.drawTexture ( this.throbberFrames [ this.throbberFrame ], 365, 216 );
				this.drawButton ( this.cancelButton );
			break;
			case STATE_SERVER_FULL:
				this.spriteBatch.drawTexture ( this.serverFullText, 224, 81 );
				this.drawButton ( this.backButton );
			break;
		}
	}
	
	@Override
	public void enter ()
	{
		// Music starts with an argument of true unless the context is paused.
		SoundManager music = this.app.getSoundManager ();
		music.playDefaultMusic ( !this.context.isPaused () );
		// Restarting the fade together with STATE_TITLE means the first completed fade moves to
		// the main menu. Resetting the tiles starts their animation over on each entry.
		this.context.restartFade ();
		this.state = STATE_TITLE;
		for ( Tile tile : tiles )
			tile.reset ();
	}
}
