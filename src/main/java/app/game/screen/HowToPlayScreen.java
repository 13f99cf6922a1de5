/*
 * Shows a fifteen-page illustrated tutorial: update() turns touch releases and the back key into
 * page changes and fade requests, and draw() paints whichever page the page field selects. The
 * constructor loads every texture and wraps all 22 text entries once, so draw() only picks entries
 * by index and repositions the shared textRect before each drawText call. Leaving goes through the
 * inherited fadeState field: a back press, or a tap past the last page, sets it to 2 and restarts
 * the fade, and updateFade() switches to screen id 1 once the canvas reports ready. enter() sets
 * page and fadeState back to 0 for each visit.
 */
package app.game.screen;

import javax.microedition.khronos.opengles.GL10;

import app.core.GameServices;
import app.graphics.Canvas;
import app.graphics.Graphics;
import app.graphics.ScreenFx;
import app.graphics.Texture;
import app.input.Input;
import app.ui.Sprite;
import app.ui.TouchPoint;

/**
 * A screen describing how to play the game, online, etc.
 */ 
public class HowToPlayScreen extends BaseScreen
{	
	/** The instruction text, one entry per paragraph */
	private static final String[] HOW_TO_PLAY_TEXT_LINES = {"The objective of the game is to get rid of all the cards in your hand by building sets of cards or adding to existing sets.",
			"At the start of the game, every player is dealt 7 cards, except for one player who is dealt 8.",
			"(Tap to continue)", "The player with 8 cards goes first.",
			"During a player's turn, they have the option of putting down a set (melding), adding to a meld, or discarding a card.",
			"To meld a set, first tap on one of the cards in the set, then tap in the area above your hand.",
			"To add to an existing meld, first tap on the card you wish to add to the meld, then the meld itself.",
			"Note that you cannot add to a meld until you have first put down a meld of your own.",
			"To discard a card, tap on the card, then the discard pile. Discarding a card ends your turn.",
			"The next player can then either take the card that the previous player discarded, or take an unknown card from the pickup pile.",
			"At the start of your turn, you must always pick up a card. End your turn by discarding a card.",
			"Note that when building a run, aces can be either high or low, but they cannot wrap, so you cannot build Nine, Ten, Jack, Queen, King, Ace, Two for example.",
			"The text between the pickup and discard pile indicates when it is your turn.",
			"When the text says Your Turn, it is your turn to play, otherwise, you must wait. Your cards are always at the bottom of the screen.",
			"You can either play the game against the CPU, or against other players online.",
			"When playing online, you can either play a public game, or create a private game for your friends.",
			"To play a public game, tap Play Online, and then tap on Join Public Game.",
			"To play a private game, you can either join a friend's game, or set up a game for them to join.",
			"To create a private game, tap on Play Online, and then tap on Create Private Game. You will then need to enter a name for your game.",
			"Your friends will need to know this name to join your game.",
			"To join a private game, tap on Play Online, then tap on Join Private Game, and then enter the name of the game you wish to join.",
			"To change your name in online mode, tap on Options, then tap the box at the top of the screen."};
	
	/**
	 * Index of the page draw() shows, from 0 to 14. update() raises it by one per tap and clamps
	 * it at 14, and enter() sets it back to 0.
	 */
	private int page;
	
	/** An "waiting for a player" message */
	private final Texture waitImage;
	
	/** An "it is your turn" message */
	private final Texture yourTurnImage;
	
	/** A "join public game" button */
	private final Sprite joinPublicButton;
	
	/** A "create private game" button */
	private final Sprite createPrivateButton;
	
	/** A "join private game" button */
	private final Sprite joinPrivateButton;
	
	/** The name input box */
	private final Texture nameBox;
	
	/** 53 card images */
	private final Texture[] cardImages;
	
	/** The card back image of card back 1 */
	private final Texture cardBackImage;
	
	/** Each instruction text, wrapped to the width of its box */
	private final String[] wrappedLines;
	
	/**
	 * Loads every image the pages use and wraps each text entry up front, so draw() does no
	 * loading or wrapping per frame.
	 */
	public HowToPlayScreen(GameServices app, Graphics graphics, float scaleX, float scaleY)
	{
		super(app, graphics, scaleX, scaleY, true);
		
		// background is inherited, and draw() paints it first on every page, under everything
		// else.
		background = textures.loadTexture("gfx/game/table.png", true);
		waitImage = textures.loadTexture("gfx/game/wait.png", true);
		yourTurnImage = textures.loadTexture("gfx/game/your_turn.png", true);
		
		// All three buttons get the same offset, 295,149. Each one is drawn on a different page
		// (10, 12 and 13), so they never appear together.
		joinPublicButton = new Sprite("gfx/title_screen/join_public_game_button.png", textures);
		joinPublicButton.offsetX = 295;
		joinPublicButton.offsetY = 149;
		
		createPrivateButton = new Sprite("gfx/title_screen/create_private_game_button.png", textures);
		createPrivateButton.offsetX = 295;
		createPrivateButton.offsetY = 149;
		
		joinPrivateButton = new Sprite("gfx/title_screen/join_private_game_button.png", textures);
		joinPrivateButton.offsetX = 295;
		joinPrivateButton.offsetY = 149;
		
		nameBox = textures.loadTexture("gfx/title_screen/player_name_box.png", true);
		
		// Card textures are numbered from 1 on disk, so index i loads file i + 1: cardImages[0]
		// comes from 1.png and cardImages[52] from 53.png.
		cardImages = new Texture[53];
		for(int i = 0; i < cardImages.length; i++)
		{
			cardImages[i] = textures.loadTexture("gfx/game/" + (i + 1) + ".png", true);
		}
		
		cardBackImage = textures.loadTexture("gfx/game/back_1.png", true);
		
		// Define the text boundary
		wrappedLines = new String[HOW_TO_PLAY_TEXT_LINES.length];
		
		// textRect is shared with draw(), which resets it before every drawText call. These values
		// are used only for the wrapping below, and their height is 160 where draw() mostly uses
		// 107.
		textRect.x = 77;
		textRect.y = 25;
		textRect.width = 646;
		textRect.height = 160;
		
		for(int i = 0; i < HOW_TO_PLAY_TEXT_LINES.length; i++)
		{
			// Each entry goes through app.getFont().translate before wrapping. Only element 0 of
			// the wrap result is kept, one string per entry. The wrap uses size 20, the same size
			// draw() passes to drawText for these strings.
			wrappedLines[i] = font.wrap(0, app.getFont().translate(HOW_TO_PLAY_TEXT_LINES[i]), 20, textRect)[0];
		}
	}
	
	/**
	 * Advances the fade and leaves the screen once it has finished after a leave request.
	 */
	private void updateFade()
	{
		// Fetched once so that poll() and isReady() act on the same canvas object.
		final Canvas canvas = context.getCanvas();
		
		// Advances the fade before it is queried below and again in update().
		canvas.poll();
		
		if(canvas.isReady())
		{
			// Moves the fade state from 0 to 1, or acts on 2. Any other value falls through with no
			// effect. enter() resets it to 0, and update() sets it to 2 when the screen is
			// being left.
			if(fadeState == 0)
			{
				fadeState = 1;
			}
			else 
			if(fadeState == 2)
			{
				// Both ways out of this screen, the back key and a tap past page 14, end here.
				// Each sets fadeState to 2 and restarts the fade first.
				context.setScreenId(1);
			}
		}
	}
	
	@Override
	public void update()
	{	
		// Get the current input
		final Input touch = app.getAssets().readInput();
		// The -500 values tested below are compared against this copy of the raw input.
		final TouchPoint currentTouch = new TouchPoint(touch.x, touch.y, touch.down);
		
		// Until the fade has finished, only the fade runs this frame, so a touch
		// cannot also advance the page.
		if(!context.getCanvas().isReady())
		{
			// updateFade() polls the canvas before it checks isReady(), so the fade state changes
			// on the call where the poll finishes the fade. From the next frame on, update() skips
			// this branch.
			updateFade();
			return;
		}
		
		// This check comes before the page advance, so a frame that hits it never changes the page.
		if(context.isBackPressed())
		{
			// Setting 2 before restartFade() means that once the restarted fade completes,
			// updateFade() sees state 2 and switches screens rather than moving from 0 to 1.
			fadeState = 2;
			context.restartFade();
			return;
		}
			
		// Advance to the next page on a tap
		if(!currentTouch.down
			&&
			currentTouch.x != -500
			&&
			currentTouch.y != -500)
		{
			// A touch counts only when down is false and neither coordinate is -500.
			page++;
			
			// The touch on page 14 takes page to 15. It is clamped back to 14 so draw() never
			// indexes past the last page, and the screen is left.
			if(page > 14)
			{
				page = 14;
				fadeState = 2;
				context.restartFade();
				return;
			}
		}
	}
	
	@Override
	public void draw(GL10 gl)
	{
		// Redraw the screen
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		// The matrix is reset before scaling so the scale does not build up over frames. All the
		// coordinates below are in an 800 by 480 layout, which the scale maps to the real surface.
		gl.glLoadIdentity();
		gl.glScalef(scaleX, scaleY, 0);
		spriteBatch.begin();
		
		// Draw the background image
		spriteBatch.translate(0, 0);
		// Drawn before the switch so every page's cards, dim layer and text land on top of the
		// table.
		spriteBatch.drawTexture(background, 0, 0);
		
		// Each page draws its own text entries by fixed index: 0 uses entries 0 to 2, 1 uses 3 and
		// 4, 2 uses 5, 3 uses 6 and 7, 4 uses 8, 5 uses 9 and 10, 6 to 8 use 11 to 13, 9 uses 14
		// and 15, 10 and 11 use 16 and 17, 12 uses 18 and 19, 13 uses 20, and the last page uses
		// 21. So each of the 22 entries appears on exactly one page.
		switch(page)
		{
		case 0:
		{
			// Anything drawn before this black layer at 0.3 alpha is darkened by it. On this page
			// nothing but the table comes first, so the text and cards stay at full brightness.
			ScreenFx.dim(
				0, 0, 
				800, 480, 
				0, 0, 0,
				0.3f,
				spriteBatch);
			
			// Every text block sets all four fields of the shared rectangle, because the previous
			// draw left it moved.
			textRect.x = 77;
			textRect.y = 25;
			textRect.width = 646;
			textRect.height = 107;
			
			font.drawText(
					0,
					1, 
					wrappedLines[0], 
					20, 
					textRect, 
					1, 
					1, 
					0, 
					null);
			
			// Seven cards spaced 59 apart across the middle, from x 195 to 195 + 6 * 59 = 549,
			// between the first text block and the one at y 240.
			spriteBatch.drawTexture(cardImages[5], 195, 150);
			spriteBatch.drawTexture(cardImages[18], 254, 150);
			spriteBatch.drawTexture(cardImages[31], 313, 150);
			spriteBatch.drawTexture(cardImages[48], 372, 150);
			spriteBatch.drawTexture(cardImages[49], 431, 150);
			spriteBatch.drawTexture(cardImages[50], 490, 150);
			spriteBatch.drawTexture(cardImages[51], 549, 150);
			
			textRect.x = 77;
			textRect.y = 240;
			textRect.width = 646;
			textRect.height = 107;
			
			font.drawText(
					0,
					1, 
					wrappedLines[1], 
					20, 
					textRect, 
					1, 
					1, 
					0, 
					null);
			
			// Moves the third block straight below the second: 240 + 107 gives y 347, with the
			// same x, width and height.
			textRect.y += 107;
			
			font.drawText(
					0,
					1, 
					wrappedLines[2], 
					20, 
					textRect, 
					1, 
					1, 
					0, 
					null);
			
			break;
		}
		case 1:
		{
			// Draw the pickup pile and the other players' cards
			spriteBatch.drawTexture(cardBackImage, 298, 201);
			
			// Left opponent column: seven backs 33 apart, from y 103 to 103 + 6 * 33 = 301. The
			// column at x 712 uses the same y values on the right.
			spriteBatch.drawTexture(cardBackImage, 33, 103);
			spriteBatch.drawTexture(cardBackImage, 33, 136);
			spriteBatch.drawTexture(cardBackImage, 33, 169);
			spriteBatch.drawTexture(cardBackImage, 33, 202);
			spriteBatch.drawTexture(cardBackImage, 33, 235);
			spriteBatch.drawTexture(cardBackImage, 33, 268);
			spriteBatch.drawTexture(cardBackImage, 33, 301);
			spriteBatch.drawTexture(cardBackImage, 712, 103);
			spriteBatch.drawTexture(cardBackImage, 712, 136);
			spriteBatch.drawTexture(cardBackImage, 712, 169);
			spriteBatch.drawTexture(cardBackImage, 712, 202);
			spriteBatch.drawTexture(cardBackImage, 712, 235);
			spriteBatch.drawTexture(cardBackImage, 712, 268);
			spriteBatch.drawTexture(cardBackImage, 712, 301);
			
			// Top opponent row: seven backs 59 apart at y 30, the same spacing as the card row on
			// page 0.
			spriteBatch.drawTexture(cardBackImage, 195, 30);
			spriteBatch.drawTexture(cardBackImage, 254, 30);
			spriteBatch.drawTexture(cardBackImage, 313, 30);
			spriteBatch.drawTexture(cardBackImage, 372, 30);
			spriteBatch.drawTexture(cardBackImage, 431, 30);
			spriteBatch.drawTexture(cardBackImage, 490, 30);
			spriteBatch.drawTexture(cardBackImage, 549, 30);
			
			// Semi-dark background, white text
			ScreenFx.dim(
				0, 0, 
				800, 480, 
				0, 0, 0,
				0.3f,
				spriteBatch);
			
			// Draw the text
			textRect.x = 77;
			textRect.y = 25;
			textRect.width = 646;
			textRect.height = 107;
			
			font.drawText(
					0,
					1, 
					wrappedLines[3], 
					20, 
					textRect, 
					1, 
					1, 
					0, 
					null);
			
			// The second block sits at y 120, just under the first, which starts at 25 with a
			// height of 107.
			textRect.x = 77;
			textRect.y = 120;
			textRect.width = 646;
			textRect.height = 107;
			
			font.drawText(
					0,
					1, 
					wrappedLines[4], 
					20, 
					textRect, 
					1, 
					1, 
					0, 
					null);
			
			// Draw the cards in the player's hand
			spriteBatch.drawTexture(cardImages[13], 180, 373);
			// Together with the card above, the hand has eight cards 55 apart, from x 180 to 180 +
			// 7 * 55 = 565. That is one more than the other hands and a narrower step, so all
			// eight fit in the same span.
			spriteBatch.drawTexture(cardImages[15], 235, 373);
			spriteBatch.drawTexture(cardImages[4], 290, 373);
			spriteBatch.drawTexture(cardImages[30], 345, 373);
			spriteBatch.drawTexture(cardImages[7], 400, 373);
			spriteBatch.drawTexture(cardImages[20], 455, 373);
			spriteBatch.drawTexture(cardImages[8], 510, 373);
			spriteBatch.drawTexture(cardImages[9], 565, 373);
			
			break;
		}
		case 2:
		{
			spriteBatch.drawTexture(cardBackImage, 33, 103);
			spriteBatch.drawTexture(cardBackImage, 33, 136);
			spriteBatch.drawTexture(cardBackImage, 33, 169);
			spriteBatch.drawTexture(cardBackImage, 33, 202);
			spriteBatch.drawTexture(cardBackImage, 33, 235);
			spriteBatch.drawTexture(cardBackImage, 33, 268);
			spriteBatch.drawTexture(cardBackImage, 33, 301);
			spriteBatch.drawTexture(cardBackImage, 712, 103);
			spriteBatch.drawTexture(cardBackImage, 712, 136);
			spriteBatch.drawTexture(cardBackImage, 712, 169);
			spriteBatch.drawTexture(cardBackImage, 712, 202);
			spriteBatch.drawTexture(cardBackImage, 712, 235);
			spriteBatch.drawTexture(cardBackImage, 712, 268);
			spriteBatch.drawTexture(cardBackImage, 712, 301);
			
			spriteBatch.drawTexture(cardBackImage, 195, 30);
			spriteBatch.drawTexture(cardBackImage, 254, 30);
			spriteBatch.drawTexture(cardBackImage, 313, 30);
			spriteBatch.drawTexture(cardBackImage, 372, 30);
			spriteBatch.drawTexture(cardBackImage, 431, 30);
			spriteBatch.drawTexture(cardBackImage, 490, 30);
			spriteBatch.drawTexture(cardBackImage, 549, 30);
			
			// On this and the next pages the pickup pile is drawn after the opponents, yet still
			// before the dim, so it stays darkened like them.
			spriteBatch.drawTexture(cardBackImage, 298, 201);
			
			ScreenFx.dim(
				0, 0, 
				800, 480, 
				0, 0, 0,
				0.3f,
				spriteBatch);
			
			// Draw the text
			textRect.x = 77;
			textRect.y = 25;
			textRect.width = 646;
			textRect.height = 107;
			
			font.drawText(
					0,
					1, 
					wrappedLines[5], 
					20, 
					textRect, 
					1, 
					1, 
					0, 
					null);
			
			// Draw the cards in the player's hand
			spriteBatch.drawTexture(cardImages[13], 254, 373);
			// Indices 7, 8 and 9 have left the page 1 hand for the meld below, so five cards
			// remain. They are respaced 59 apart, from x 254 to 490.
			spriteBatch.drawTexture(cardImages[15], 313, 373);
			spriteBatch.drawTexture(cardImages[4], 372, 373);
			spriteBatch.drawTexture(cardImages[30], 431, 373);
			spriteBatch.drawTexture(cardImages[20], 490, 373);
			
			// Draw the meld
			spriteBatch.drawTexture(cardImages[7], 298, 287);
			// Meld cards are only 18 apart (298, 316, 334), so each overlaps the one before it and
			// all three fit above the hand.
			spriteBatch.drawTexture(cardImages[8], 316, 287);
			spriteBatch.drawTexture(cardImages[9], 334, 287);
			
			break;
		}
		case 3:
		{
			// Same table, hand and meld as page 2. Only the two text entries differ.
			spriteBatch.drawTexture(cardBackImage, 33, 103);
			spriteBatch.drawTexture(cardBackImage, 33, 136);
			spriteBatch.drawTexture(cardBackImage, 33, 169);
			spriteBatch.drawTexture(cardBackImage, 33, 202);
			spriteBatch.drawTexture(cardBackImage, 33, 235);
			spriteBatch.drawTexture(cardBackImage, 33, 268);
			spriteBatch.drawTexture(cardBackImage, 33, 301);
			spriteBatch.drawTexture(cardBackImage, 712, 103);
			spriteBatch.drawTexture(cardBackImage, 712, 136);
			spriteBatch.drawTexture(cardBackImage, 712, 169);
			spriteBatch.drawTexture(cardBackImage, 712, 202);
			spriteBatch.drawTexture(cardBackImage, 712, 235);
			spriteBatch.drawTexture(cardBackImage, 712, 268);
			spriteBatch.drawTexture(cardBackImage, 712, 301);
			
			spriteBatch.drawTexture(cardBackImage, 195, 30);
			spriteBatch.drawTexture(cardBackImage, 254, 30);
			spriteBatch.drawTexture(cardBackImage, 313, 30);
			spriteBatch.drawTexture(cardBackImage, 372, 30);
			spriteBatch.drawTexture(cardBackImage, 431, 30);
			spriteBatch.drawTexture(cardBackImage, 490, 30);
			spriteBatch.drawTexture(cardBackImage, 549, 30);
			
			spriteBatch.drawTexture(cardBackImage, 298, 201);
			
			ScreenFx.dim(
				0, 0, 
				800, 480, 
				0, 0, 0,
				0.3f,
				spriteBatch);
			
			// Draw the text
			textRect.x = 77;
			textRect.y = 25;
			textRect.width = 646;
			textRect.height = 107;
			
			font.drawText(
					0,
					1, 
					wrappedLines[6], 
					20, 
					textRect, 
					1, 
					1, 
					0, 
					null);
			
			// Second text block at y 120 below the first, with the same width and height.
			textRect.x = 77;
			textRect.y = 120;
			textRect.width = 646;
			textRect.height = 107;
			
			font.drawText(
					0,
					1, 
					wrappedLines[7], 
					20, 
					textRect, 
					1, 
					1, 
					0, 
					null);
			
			// Draw the cards in the player's hand
			spriteBatch.drawTexture(cardImages[13], 254, 373);
			spriteBatch.drawTexture(cardImages[15], 313, 373);
			spriteBatch.drawTexture(cardImages[4], 372, 373);
			spriteBatch.drawTexture(cardImages[30], 431, 373);
			spriteBatch.drawTexture(cardImages[20], 490, 373);
			
			// Draw the meld
			spriteBatch.drawTexture(cardImages[7], 298, 287);
			spriteBatch.drawTexture(cardImages[8], 316, 287);
			spriteBatch.drawTexture(cardImages[9], 334, 287);
			
			break;
		}
		case 4:
		{
			spriteBatch.drawTexture(cardBackImage, 33, 103);
			spriteBatch.drawTexture(cardBackImage, 33, 136);
			spriteBatch.drawTexture(cardBackImage, 33, 169);
			spriteBatch.drawTexture(cardBackImage, 33, 202);
			spriteBatch.drawTexture(cardBackImage, 33, 235);
			spriteBatch.drawTexture(cardBackImage, 33, 268);
			spriteBatch.drawTexture(cardBackImage, 33, 301);
			spriteBatch.drawTexture(cardBackImage, 712, 103);
			spriteBatch.drawTexture(cardBackImage, 712, 136);
			spriteBatch.drawTexture(cardBackImage, 712, 169);
			spriteBatch.drawTexture(cardBackImage, 712, 202);
			spriteBatch.drawTexture(cardBackImage, 712, 235);
			spriteBatch.drawTexture(cardBackImage, 712, 268);
			spriteBatch.drawTexture(cardBackImage, 712, 301);
			
			spriteBatch.drawTexture(cardBackImage, 195, 30);
			spriteBatch.drawTexture(cardBackImage, 254, 30);
			spriteBatch.drawTexture(cardBackImage, 313, 30);
			spriteBatch.drawTexture(cardBackImage, 372, 30);
			spriteBatch.drawTexture(cardBackImage, 431, 30);
			spriteBatch.drawTexture(cardBackImage, 490, 30);
			spriteBatch.drawTexture(cardBackImage, 549, 30);
			
			spriteBatch.drawTexture(cardBackImage, 298, 201);
			
			ScreenFx.dim(
				0, 0, 
				800, 480, 
				0, 0, 0,
				0.3f,
				spriteBatch);
			
			// Draw the text
			textRect.x = 77;
			textRect.y = 25;
			textRect.width = 646;
			textRect.height = 107;
			
			font.drawText(
					0,
					1, 
					wrappedLines[8], 
					20, 
					textRect, 
					1, 
					1, 
					0, 
					null);
			
			// Draw the discard pile
			spriteBatch.drawTexture(cardImages[20], 447, 201);
			
			// Draw the cards in the player's hand
			spriteBatch.drawTexture(cardImages[13], 254, 373);
			// Index 20 now sits on the discard pile at 447,201, so only four of page 3's five
			// cards are left in the hand at their old positions.
			spriteBatch.drawTexture(cardImages[15], 313, 373);
			spriteBatch.drawTexture(cardImages[4], 372, 373);
			spriteBatch.drawTexture(cardImages[30], 431, 373);
			
			// Draw the meld
			spriteBatch.drawTexture(cardImages[7], 298, 287);
			spriteBatch.drawTexture(cardImages[8], 316, 287);
			spriteBatch.drawTexture(cardImages[9], 334, 287);
			
			break;
		}
		case 5:
		{
			spriteBatch.drawTexture(cardBackImage, 712, 103);
			spriteBatch.drawTexture(cardBackImage, 712, 136);
			spriteBatch.drawTexture(cardBackImage, 712, 169);
			spriteBatch.drawTexture(cardBackImage, 712, 202);
			spriteBatch.drawTexture(cardBackImage, 712, 235);
			spriteBatch.drawTexture(cardBackImage, 712, 268);
			spriteBatch.drawTexture(cardBackImage, 712, 301);
			
			spriteBatch.drawTexture(cardBackImage, 195, 30);
			spriteBatch.drawTexture(cardBackImage, 254, 30);
			spriteBatch.drawTexture(cardBackImage, 313, 30);
			spriteBatch.drawTexture(cardBackImage, 372, 30);
			spriteBatch.drawTexture(cardBackImage, 431, 30);
			spriteBatch.drawTexture(cardBackImage, 490, 30);
			spriteBatch.drawTexture(cardBackImage, 549, 30);
			
			// Draw the cards in the player's hand
			spriteBatch.drawTexture(cardImages[13], 254, 373);
			spriteBatch.drawTexture(cardImages[15], 313, 373);
			spriteBatch.drawTexture(cardImages[4], 372, 373);
			spriteBatch.drawTexture(cardImages[30], 431, 373);
			
			// Draw the meld
			spriteBatch.drawTexture(cardImages[7], 298, 287);
			spriteBatch.drawTexture(cardImages[8], 316, 287);
			spriteBatch.drawTexture(cardImages[9], 334, 287);
			
			spriteBatch.drawTexture(cardImages[20], 447, 201);
			spriteBatch.drawTexture(cardBackImage, 298, 201);
			spriteBatch.drawTexture(cardImages[20], 447, 201);
			
			ScreenFx.dim(
				0, 0, 
				800, 480, 
				0, 0, 0,
				0.3f,
				spriteBatch);
			
			// Draw the text
			textRect.x = 77;
			textRect.y = 25;
			textRect.width = 646;
			textRect.height = 107;
			
			font.drawText(
					0,
					1, 
					wrappedLines[9], 
					20, 
					textRect, 
					1, 
					1, 
					0, 
					null);
			
			// Two text blocks again, at y 25 and y 120, like pages 1 and 3.
			textRect.x = 77;
			textRect.y = 120;
			textRect.width = 646;
			textRect.height = 107;
			
			font.drawText(
					0,
					1, 
					wrappedLines[10], 
					20, 
					textRect, 
					1, 
					1, 
					0, 
					null);
			
			// This column is drawn after the dim and both text blocks, so it appears at full
			// brightness and on top of anything drawn earlier at x 33.
			spriteBatch.drawTexture(cardBackImage, 33, 103);
			spriteBatch.drawTexture(cardBackImage, 33, 136);
			spriteBatch.drawTexture(cardBackImage, 33, 169);
			spriteBatch.drawTexture(cardBackImage, 33, 202);
			spriteBatch.drawTexture(cardBackImage, 33, 235);
			spriteBatch.drawTexture(cardBackImage, 33, 268);
			spriteBatch.drawTexture(cardBackImage, 33, 301);
			
			break;
		}
		case 6:
		{
			ScreenFx.dim(
				0, 0, 
				800, 480, 
				0, 0, 0,
				0.3f,
				spriteBatch);
			
			// Draw the text
			textRect.x = 77;
			textRect.y = 25;
			textRect.width = 646;
			textRect.height = 107;
			
			font.drawText(
					0,
					1, 
					wrappedLines[11], 
					20, 
					textRect, 
					1, 
					1, 
					0, 
					null);
			
			// Draw the cards for this page
			spriteBatch.drawTexture(cardImages[8], 195, 150);
			// Together with the card above, the row shows indices 8 through 12 followed by 0 and
			// 1, 59 apart from x 195 to 549, laid out as the run that entry 11 describes.
			spriteBatch.drawTexture(cardImages[9], 254, 150);
			spriteBatch.drawTexture(cardImages[10], 313, 150);
			spriteBatch.drawTexture(cardImages[11], 372, 150);
			spriteBatch.drawTexture(cardImages[12], 431, 150);
			spriteBatch.drawTexture(cardImages[0], 490, 150);
			spriteBatch.drawTexture(cardImages[1], 549, 150);
			
			break;
		}
		case 7:
		{
			// Draw the pickup pile
			spriteBatch.drawTexture(cardBackImage, 298, 201);
			// The discard pile shows index 6 on this page and the next, at the same 447,201 spot
			// used for the discard on pages 4 and 5.
			spriteBatch.drawTexture(cardImages[6], 447, 201);
			
			spriteBatch.drawTexture(cardBackImage, 33, 103);
			spriteBatch.drawTexture(cardBackImage, 33, 136);
			spriteBatch.drawTexture(cardBackImage, 33, 169);
			spriteBatch.drawTexture(cardBackImage, 33, 202);
			spriteBatch.drawTexture(cardBackImage, 33, 235);
			spriteBatch.drawTexture(cardBackImage, 33, 268);
			spriteBatch.drawTexture(cardBackImage, 33, 301);
			spriteBatch.drawTexture(cardBackImage, 712, 103);
			spriteBatch.drawTexture(cardBackImage, 712, 136);
			spriteBatch.drawTexture(cardBackImage, 712, 169);
			spriteBatch.drawTexture(cardBackImage, 712, 202);
			spriteBatch.drawTexture(cardBackImage, 712, 235);
			spriteBatch.drawTexture(cardBackImage, 712, 268);
			spriteBatch.drawTexture(cardBackImage, 712, 301);
			
			// On this page the top row holds eight backs 55 apart, from x 180 to 565, where page 8
			// shows seven backs 59 apart.
			spriteBatch.drawTexture(cardBackImage, 180, 30);
			spriteBatch.drawTexture(cardBackImage, 235, 30);
			spriteBatch.drawTexture(cardBackImage, 290, 30);
			spriteBatch.drawTexture(cardBackImage, 345, 30);
			spriteBatch.drawTexture(cardBackImage, 400, 30);
			spriteBatch.drawTexture(cardBackImage, 455, 30);
			spriteBatch.drawTexture(cardBackImage, 510, 30);
			spriteBatch.drawTexture(cardBackImage, 565, 30);
			
			// Draw the cards in the player's hand
			spriteBatch.drawTexture(cardImages[13], 195, 373);
			// Seven cards 59 apart, from x 195 to 549. They are drawn before the dim, so the hand
			// appears darkened here, unlike on page 8.
			spriteBatch.drawTexture(cardImages[15], 254, 373);
			spriteBatch.drawTexture(cardImages[4], 313, 373);
			spriteBatch.drawTexture(cardImages[30], 372, 373);
			spriteBatch.drawTexture(cardImages[7], 431, 373);
			spriteBatch.drawTexture(cardImages[20], 490, 373);
			spriteBatch.drawTexture(cardImages[8], 549, 373);

			ScreenFx.dim(
				0, 0, 
				800, 480, 
				0, 0, 0,
				0.3f,
				spriteBatch);
			
			// Draw the text
			textRect.x = 77;
			textRect.y = 25;
			textRect.width = 646;
			textRect.height = 107;
			
			// The wait image follows this text at 360,192, between the piles. Because it comes
			// after the dim, it is not darkened.
			font.drawText(
					0,
					1, 
					wrappedLines[12], 
					20, 
					textRect, 
					1, 
					1, 
					0, 
					null);
			
			// Draw the waiting pop-up image
			spriteBatch.drawTexture(waitImage, 360, 192);
			
			break;
		}
		case 8:
		{
			// Draw the pickup pile
			spriteBatch.drawTexture(cardBackImage, 298, 201);
			spriteBatch.drawTexture(cardImages[6], 447, 201);
			
			spriteBatch.drawTexture(cardBackImage, 33, 103);
			spriteBatch.drawTexture(cardBackImage, 33, 136);
			spriteBatch.drawTexture(cardBackImage, 33, 169);
			spriteBatch.drawTexture(cardBackImage, 33, 202);
			spriteBatch.drawTexture(cardBackImage, 33, 235);
			spriteBatch.drawTexture(cardBackImage, 33, 268);
			spriteBatch.drawTexture(cardBackImage, 33, 301);
			spriteBatch.drawTexture(cardBackImage, 712, 103);
			spriteBatch.drawTexture(cardBackImage, 712, 136);
			spriteBatch.drawTexture(cardBackImage, 712, 169);
			spriteBatch.drawTexture(cardBackImage, 712, 202);
			spriteBatch.drawTexture(cardBackImage, 712, 235);
			spriteBatch.drawTexture(cardBackImage, 712, 268);
			spriteBatch.drawTexture(cardBackImage, 712, 301);
			
			// The top row goes back to seven backs 59 apart, against eight on page 7.
			spriteBatch.drawTexture(cardBackImage, 195, 30);
			spriteBatch.drawTexture(cardBackImage, 254, 30);
			spriteBatch.drawTexture(cardBackImage, 313, 30);
			spriteBatch.drawTexture(cardBackImage, 372, 30);
			spriteBatch.drawTexture(cardBackImage, 431, 30);
			spriteBatch.drawTexture(cardBackImage, 490, 30);
			spriteBatch.drawTexture(cardBackImage, 549, 30);

			ScreenFx.dim(
				0, 0, 
				800, 480, 
				0, 0, 0,
				0.3f,
				spriteBatch);
			
			// Draw the text
			textRect.x = 77;
			textRect.y = 25;
			textRect.width = 646;
			textRect.height = 107;
			
			font.drawText(
					0,
					1, 
					wrappedLines[13], 
					20, 
					textRect, 
					1, 
					1, 
					0, 
					null);
			
			// Draw the "your turn" pop-up image
			spriteBatch.drawTexture(yourTurnImage, 360, 192);
			
			// Draw the cards in the player's hand
			spriteBatch.drawTexture(cardImages[13], 195, 373);
			// The hand is drawn after the dim and the your-turn image, so unlike page 7 it shows
			// at full brightness. The positions match page 7's hand.
			spriteBatch.drawTexture(cardImages[15], 254, 373);
			spriteBatch.drawTexture(cardImages[4], 313, 373);
			spriteBatch.drawTexture(cardImages[30], 372, 373);
			spriteBatch.drawTexture(cardImages[7], 431, 373);
			spriteBatch.drawTexture(cardImages[20], 490, 373);
			spriteBatch.drawTexture(cardImages[8], 549, 373);
			
			break;
		}
		case 9:
		{
			ScreenFx.dim(
				0, 0, 
				800, 480, 
				0, 0, 0,
				0.3f,
				spriteBatch);
			
			// Draw the text
			textRect.x = 77;
			textRect.y = 25;
			textRect.width = 646;
			textRect.height = 107;
			
			font.drawText(
					0,
					1, 
					wrappedLines[14],
					20, 
					textRect, 
					1, 
					1, 
					0, 
					null);
			
			// Only y changes. x, width and height carry over from the block above, so the second
			// entry sits directly below the first.
			textRect.y = 120;
			
			font.drawText(
					0,
					1, 
					wrappedLines[15],
					20,
					textRect, 
					1, 
					1, 
					0, 
					null);
			
			break;
		}
		case 10:
		{
			ScreenFx.dim(
				0, 0, 
				800, 480, 
				0, 0, 0,
				0.3f,
				spriteBatch);
			
			// Draw the text
			textRect.x = 77;
			textRect.y = 25;
			textRect.width = 646;
			textRect.height = 107;
			
			font.drawText(
					0,
					1, 
					wrappedLines[16], 
					20, 
					textRect, 
					1, 
					1, 
					0, 
					null);
			
			// drawButton is inherited. The button lands where the constructor put it, offset
			// 295,149, under the text block.
			drawButton(joinPublicButton);
			
			break;
		}
		case 11:
		{
			ScreenFx.dim(
				0, 0, 
				800, 480, 
				0, 0, 0,
				0.3f,
				spriteBatch);
			
			// Draw the text
			textRect.x = 77;
			textRect.y = 25;
			textRect.width = 646;
			textRect.height = 107;
			
			font.drawText(
					0,
					1, 
					wrappedLines[17], 
					20, 
					textRect, 
					1, 
					1, 
					0, 
					null);
			
			break;
		}
		case 12:
		{
			ScreenFx.dim(
				0, 0, 
				800, 480, 
				0, 0, 0,
				0.3f,
				spriteBatch);
			
			// Draw the text
			textRect.x = 77;
			textRect.y = 25;
			textRect.width = 646;
			textRect.height = 107;
			
			font.drawText(
					0,
					1, 
					wrappedLines[18], 
					20, 
					textRect, 
					1, 
					1, 
					0, 
					null);
			
			// The button sits between the two text blocks: the first at y 25 and the second, set
			// below, at y 240.
			drawButton(createPrivateButton);
			
			textRect.x = 77;
			textRect.y = 240;
			textRect.width = 646;
			textRect.height = 107;
			
			font.drawText(
					0,
					1, 
					wrappedLines[19], 
					20, 
					textRect, 
					1, 
					1, 
					0, 
					null);
			
			break;
		}
		case 13:
		{
			ScreenFx.dim(
				0, 0, 
				800, 480, 
				0, 0, 0,
				0.3f,
				spriteBatch);
			
			// Draw the text
			textRect.x = 77;
			textRect.y = 25;
			textRect.width = 646;
			textRect.height = 107;
			
			font.drawText(
					0,
					1, 
					wrappedLines[20], 
					20, 
					textRect, 
					1, 
					1, 
					0, 
					null);
			
			drawButton(joinPrivateButton);
			
			break;
		}
		// Only page 14 reaches this branch, because update() clamps the page there.
		default:
		{
			ScreenFx.dim(
				0, 0, 
				800, 480,
				0, 0, 0,
				0.3f,
				spriteBatch);
			
			// Draw the text
			textRect.x = 77;
			textRect.y = 25;
			textRect.width = 646;
			textRect.height = 107;
			
			font.drawText(
					0,
					1, 
					wrappedLines[21], 
					20, 
					textRect, 
					1, 
					1, 
					0, 
					null);
			
			// Draw the player name box and text
			spriteBatch.drawTexture(nameBox, 262, 149);
			
			// The rectangle is moved onto the name box at 262,149 and given a 275 by 68 area, so
			// the sample name drawn below at size 30 is placed inside the box rather than in the
			// instruction area.
			textRect.x = 262;
			textRect.y = 149;
			textRect.width = 275;
			textRect.height = 68;
			
			font.drawText(
					0,
					1, 
					"Sam", 
					30, 
					textRect, 
					1, 
					1, 
					0, 
					null);
			
			break;
		}
		}
	}

	/**
	 * Clears input and both counters so every visit starts on the first page with the fade state at 0.
	 */
	@Override
	public void enter()
	{
		// The fade is restarted before the counters are reset. update() sends every frame to
		// updateFade() while the canvas reports not ready, and no page can change during that
		// time.
		context.restartFade();
		
		fadeState = 0;
		// Always back to the first page, whether the last visit ended with the back key or by
		// tapping through page 14.
		page = 0;
	}
}
