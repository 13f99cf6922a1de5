/*
 * Drives the card-table screen in two modes: an offline game run by BiddingState against three CPU
 * seats, and an online game run by Table and fed by server messages. update() reads one input
 * sample per frame and steps a small integer state machine held in state. A background thread
 * started by receiveStart() fills the deck and the message queue, and the game thread consumes
 * them under their locks. draw() renders from the same state, and enter() must run before each
 * game to clear the shared lists and reset both game models.
 */
package app.game.screen;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import app.config.RandomUtil;
import app.core.GameServices;
import app.game.BiddingState;
import app.game.Card;
import app.game.Meld;
import app.game.SolitaireBoard;
import app.game.Table;
import app.graphics.Canvas;
import app.graphics.Graphics;
import app.graphics.ScreenFx;
import app.graphics.Texture;
import app.input.Input;
import app.net.NetworkClient;
import app.os.Handler;
import app.ui.Sprite;
import app.ui.TouchPoint;
import app.util.Hit;
import app.util.Tap;

public class TableScreen
  extends BaseScreen {
  /**
   * One texture per face, loaded from 1.png through 53.png; entries 0 to 51 are indexed by
   * Card.index and entry 52 is used for jokers.
   */
  private final Texture[] cardTextures;
  /**
   * Card back designs; enter() picks one at random into backIndex for the whole game.
   */
  private final Texture[] backTextures;
  private final Texture readyTexture;
  private final Texture synchingTexture;
  private final Texture winTexture;
  private final Texture loseTexture;
  private final Texture quitTexture;
  private final Texture waitTexture;
  private final Texture turnTexture;
  private final Texture lostTexture;
  private final Sprite okButton;
  private final Sprite yesButton;
  private final Sprite noButton;
  private final Sprite exitButton;
  private final BiddingState bidding;
  private final Table table;
  /**
   * Raw server lines queued by the network thread and drained one per frame by updateOnline();
   * every access is synchronized on the list itself.
   */
  private final List<String> incomingMessages;
  /**
   * Filled by the network thread from the start line; an empty list means the online round has not
   * started yet, so access is synchronized on the list.
   */
  private final List<Card> deck;
  private final String youLabel;
  /**
   * Sized for four seats; receiveStart() rejects any player count above this length before writing
   * names.
   */
  private final String[] playerNames;
  /**
   * Volatile because the network thread sets 6 on connection failure while the game thread reads
   * and changes it each frame.
   */
  private volatile int state;
  /**
   * When true, update() gives the yes and no buttons first claim on the touch before any game
   * logic runs.
   */
  private boolean quitPanelOpen;
  /**
   * The seat number from the server's start line, handed to Table.startRound().
   */
  private int turnsBeforeYou;
  /**
   * Frames left before offline bidding starts; 60 frames after enter() or after state 5 finishes.
   */
  private int countdown;
  /**
   * Wall-clock millisecond time at which the current online turn's time limit runs out.
   */
  private long deadline;
  private String secondsText;
  private long secondsLeft;
  /**
   * Last whole-second value shown, so secondsText is only rebuilt when the displayed number
   * changes.
   */
  private long lastSeconds;
  private int backIndex;

  /**
   * Loads every texture and button sprite up front and sets fixed button positions in the 800 by
   * 480 layout that draw() scales to the screen.
   */
  public TableScreen(GameServices services, Graphics graphics, float scaleX, float scaleY) {
    super(services, graphics, scaleX, scaleY, true);
    this.background = this.textures.loadTexture("gfx/game/table.png", true);
    this.cardTextures = new Texture[53];
    int index;
    for (index = 0; index < this.cardTextures.length; ++index) {
      this.cardTextures[index] = this.textures.loadTexture("gfx/game/" + (index + 1) + ".png", true);
    }
    this.backTextures = new Texture[5];
    for (index = 0; index < this.backTextures.length; ++index) {
      this.backTextures[index] = this.textures.loadTexture("gfx/game/back_" + index + ".png", true);
    }
    this.readyTexture = this.textures.loadTexture("gfx/game/ready.png", true);
    this.synchingTexture = this.textures.loadTexture("gfx/game/synching.png", true);
    this.winTexture = this.textures.loadTexture("gfx/game/you_win.png", true);
    this.loseTexture = this.textures.loadTexture("gfx/game/you_lose.png", true);
    this.quitTexture = this.textures.loadTexture("gfx/game/quit.png", true);
    this.waitTexture = this.textures.loadTexture("gfx/game/wait.png", true);
    this.turnTexture = this.textures.loadTexture("gfx/game/your_turn.png", true);
    this.lostTexture = this.textures.loadTexture("gfx/game/connection_lost.png", true);
    this.okButton = new Sprite("gfx/game/ok_button.png", services.getAssetLoader());
    this.okButton.offsetX = 295;
    this.okButton.offsetY = 247;
    this.yesButton = new Sprite("gfx/game/yes_button.png", services.getAssetLoader());
    this.yesButton.offsetX = 295;
    this.yesButton.offsetY = 206;
    this.noButton = new Sprite("gfx/game/no_button.png", services.getAssetLoader());
    this.noButton.offsetX = 295;
    this.noButton.offsetY = 296;
    this.exitButton = new Sprite("gfx/game/exit_button.png", services.getAssetLoader());
    this.exitButton.offsetX = 748;
    this.exitButton.offsetY = 4;
    this.bidding = new BiddingState(services);
    this.table = new Table(services);
    this.incomingMessages = new ArrayList<String>();
    this.deck = new ArrayList<Card>();
    this.playerNames = new String[4];
    this.youLabel = services.getFont().translate("You");
  }

  /**
   * Offline state machine: 1 counts down to bidding, 2 runs bidding until BiddingState reports 3
   * or 4, 3 is play, 4 shows the result until OK, and 5 waits for BiddingState to return to 0
   * before a new countdown.
   */
  private void updateOffline(TouchPoint touch) {
    switch(this.state) {
      case 1:
        --this.countdown;
        if (this.countdown <= 0) {
          this.bidding.startBidding();
          this.state = 2;
        }
        break;
      case 2:
        this.bidding.update();
        // Either bidding outcome moves the screen into play; from then on BiddingState's own state
        // decides whose turn it is.
        if (this.bidding.getState() == 3 || this.bidding.getState() == 4) {
          this.state = 3;
        }
        break;
      case 3:
        // Board touches are acted on only when the finger is up, and only while BiddingState is in
        // 4, the human's turn.
        if (this.bidding.getState() == 4 && !touch.down) {
          this.handleBoardTouch(touch);
        }

        this.bidding.update();
        if (this.bidding.getState() == 7) {
          this.state = 4;
        }
        break;
      case 4:
        if (Tap.isTapped(this.okButton, touch)) {
          this.app.getSoundManager().playSoundEffect("sound/328118__tealbird__pop-7.mp3");
          // The result is recorded exactly once, because the screen leaves state 4 in the same
          // step.
          this.settings.recordResult(this.bidding.isWon());
          state = 7;
          this.context.restartFade();
        }
        break;
      case 5:
        this.bidding.update();
        if (this.bidding.getState() == 0) {
          this.countdown = 60;
          this.state = 1;
        }
        break;
      default:
        break;
    }

  }

  /**
   * Online state machine: 4 is the result panel, 6 the connection-lost panel, and every other
   * state applies server messages and advances the Table by its phase.
   */
  private void updateOnline(TouchPoint touch) {
    switch(this.state) {
      case 4:
        if (Tap.isTapped(this.okButton, touch)) {
          this.app.getSoundManager().playSoundEffect("sound/328118__tealbird__pop-7.mp3");
          this.settings.recordResult(this.table.isHumanTurn());
          this.state = 7;
          this.context.restartFade();
        }
        break;
      case 6:
        if (Tap.isTapped(this.okButton, touch)) {
          this.app.getSoundManager().playSoundEffect("sound/328118__tealbird__pop-7.mp3");
          this.state = 7;
          this.context.restartFade();
        }
        break;
      default:
        // Messages wait while any card is still animating, so each remote move starts from a
        // settled board.
        if (this.table.isStarted() && !this.table.anyCardMoving()) {
          // Apply one queued server message per frame
          synchronized (this.incomingMessages) {
            if (!this.incomingMessages.isEmpty()) {
              String message = this.incomingMessages.remove(0);
              this.app.getLog().log("Received message: " + message);
              // Each message is colon-separated with an integer code first; codes 4, 5, 6, 7, 9
              // and 16 act on the seat currently playing, and any other code is dropped.
              String[] parts = message.split(":");
              SolitaireBoard board = this.table.getCurrentSeat();
              switch(Integer.parseInt(parts[0])) {
                case 4:
                  if (parts.length < 2) {
                    break;
                  }
                  // A value of 1 means the card comes from the stock; any other value draws from
                  // the discards.
                  boolean fromStock = Integer.parseInt(parts[1]) == 1;
                  board.drawCard(fromStock);
                  break;
                case 5:
                  if (parts.length < 2) {
                    break;
                  }
                  board.discardAt(Integer.parseInt(parts[1]));
                  break;
                case 6:
                  if (parts.length < 2) {
                    break;
                  }
                  board.selectIndex(Integer.parseInt(parts[1]));
                  board.applyRemoteMove(parts);
                  break;
                case 7:
                  if (parts.length < 3) {
                    break;
                  }
                  int cardIndex = Integer.parseInt(parts[1]);
                  int slot = Integer.parseInt(parts[2]);
                  // The rack slot index is shifted by the current player's two slots and wrapped
                  // over all slots; for example slot 1 with current player 2 and 4 players gives
                  // (1 + 4) % 8 = 5.
                  slot = (slot + this.table.getCurrentPlayer() * 2) % (this.context.getPlayerCount() * 2);
                  Meld[] rack = board.getRack();
                  // An out-of-range slot is ignored rather than indexing past the rack.
                  if (slot >= 0 && slot < rack.length) {
                    board.selectIndex(cardIndex);
                    board.moveSelectedTo(rack[slot]);
                  }
                  break;
                case 9:
                  if (parts.length < 2) {
                    break;
                  }
                  int action = Integer.parseInt(parts[1]);
                  this.table.onAction(action);
                  // Action 14 may carry a time limit in seconds, which resets the deadline and
                  // blanks the countdown text until updateCountdown() fills it.
                  if (action == 14 && parts.length > 2) {
                    long now = System.currentTimeMillis();
                    long seconds = Long.parseLong(parts[2]);
                    this.deadline = now + seconds * 1000L;
                    this.secondsText = "";
                  }
                  break;
                case 16:
                  // A turn-end message with one value discards at that position; with more values
                  // the whole table state is restored from the parts instead.
                  if (parts.length == 2) {
                    int position = Integer.parseInt(parts[1]);
                    board.discardAt(position);
                  } else if (parts.length > 2) {
                    this.table.restoreState(parts);
                  }

                  // Every turn-end clears the selection, ends the turn locally and tells the
                  // server, even when no value followed the code.
                  board.clearSelection();
                  this.table.endTurn();
                  this.sendTurnOver();
              }
            }
          }
        }

        this.table.update();
        switch(this.table.getPhase()) {
          case 0:
            synchronized (this.deck) {
              if (!this.deck.isEmpty()) {
                // The round starts only once the network thread has delivered the deck, and the
                // screen then switches to play state 3.
                this.table.startRound(this.turnsBeforeYou, this.context.getPlayerCount(), this.playerNames, this.deck);
                this.state = 3;
              }
            }
            break;
          case 4:
            // Phase 4 is the local player's turn: the countdown is refreshed and board touches are
            // handled on release.
            this.updateCountdown();
            if (!touch.down) {
              this.handleBoardTouch(touch);
            }

            // A completed board ends the turn immediately and reports it to the server.
            if (this.table.getCurrentSeat().checkCompletion()) {
              this.table.endTurn();
              this.sendTurnOver();
            }
            break;
          // Phase 7 ends the round; state 4 then shows the win or lose panel.
          case 7:
            this.state = 4;
        }
    }

  }

  /**
   * Draws a card rotated by its angle, face up with a 16-pixel lift when highlighted, or face down
   * with the chosen back.
   */
  private void drawCard(Card card, Card currentCard) {
    // The card is skipped only when it equals currentCard and currentCard is marked drawnOnTop,
    // because draw() paints that card last so it sits above all others.
    if (!card.equals(currentCard) || currentCard != null && !currentCard.drawnOnTop) {
      this.spriteBatch.rotate(card.angle);
      Texture texture;
      if (card.isFaceUp()) {
        if (card.joker) {
          texture = this.cardTextures[52];
          this.spriteBatch.drawTexture(texture, (int) card.x, (int) card.y - (!card.highlighted ? 0 : 16));
        } else {
          texture = this.cardTextures[card.index];
          this.spriteBatch.drawTexture(texture, (int) card.x, (int) card.y - (!card.highlighted ? 0 : 16));
        }
      } else {
        texture = this.backTextures[this.backIndex];
        this.spriteBatch.drawTexture(texture, (int) card.x, (int) card.y);
      }
    }

  }

  private void sendTurnOver() {
    this.app.getNetworkClient().sendTurnOver();
  }

  /**
   * Runs while the canvas fade is not finished; when it finishes, state 0 becomes 1 and, online,
   * the network thread starts, while state 7 disconnects and switches to screen 1.
   */
  private void updateFade() {
    Canvas canvas = this.context.getCanvas();
    canvas.poll();
    if (canvas.isReady()) {
      if (this.state == 0) {
        this.state = 1;
        if (this.context.getPlayMode() == 1) {
          this.receiveStart();
        }
      } else if (this.state == 7) {
        this.app.getNetworkClient().disconnect();
        this.context.setScreenId(1);
        if (this.context.isWaiting()) {
          this.context.setWaiting(true);
          Handler.mainHandler.sendEmptyMessage(2);
        }
      }
    }

  }

  /**
   * Runs the whole server exchange on a new thread so blocking reads never stall the frame loop;
   * every failure leaves state at 6 so updateOnline() shows the connection-lost panel.
   */
  private void receiveStart() {
    (new Thread() {
      @Override
      public void run() {
        NetworkClient client = app.getNetworkClient();
        client.requestStatus();
        if (!client.isConnected()) {
          state = 6;
        } else {
          String line = client.readLine();
          if (!client.isConnected()) {
            state = 6;
          } else {
            String[] parts = line.split(":");
            // The start line must hold at least five fields before the seat and player count are
            // parsed from fields 1 and 2.
            if (parts.length < 5) {
              client.disconnect();
              state = 6;
            } else {
              int seat = Integer.parseInt(parts[1]);
              int playerCount = Integer.parseInt(parts[2]);
              // The count must fit playerNames and the seat must be one of the players; the length
              // check guarantees names from field 3 onward plus the seconds field after them.
              if (playerCount < 1 || playerCount > playerNames.length
                  || seat < 0 || seat >= playerCount
                  || parts.length < 4 + playerCount) {
                client.disconnect();
                state = 6;
                return;
              }
              turnsBeforeYou = seat;
              context.setPlayerCount(playerCount);
              // Names start at field 3; with 2 players they are fields 3 and 4, the seconds value
              // is field 5 and cards begin at field 6.
              int i = 3;

              int index;
              // Index counts the names written while i walks the fields, so i ends one past the
              // last name.
              for (index = 0; index < context.getPlayerCount(); ++i) {
                playerNames[index] = parts[i];
                ++index;
              }

              // The deadline and all cards are set under the deck lock, so the game thread never
              // sees a partial deck when it checks for an empty list.
              synchronized (deck) {
                long currentTimeMillis = System.currentTimeMillis();
                long seconds = Long.parseLong(parts[i]);
                i += 1;
                deadline = currentTimeMillis + seconds * 1000L;
                secondsText = "";
                for (index = i; index < parts.length; ++index) {
                  Card card = new Card(Integer.parseInt(parts[index]));
                  deck.add(card);
                }
              }

              // Keep polling for messages until the connection drops
              while (true) {
                // A non-null line is queued and the loop reads again; a null line leads to the
                // connection check below.
                String message = client.readLineOrNull();
                if (message != null) {
                  synchronized (incomingMessages) {
                    incomingMessages.add(message);
                  }
                  continue;
                }

                // A quit (7) disconnects on purpose and keeps its state.
                if (!client.isConnected()) {
                  if (state != 7) {
                    state = 6;
                  }
                  return;
                }
              }
            }
          }
        }
      }
    }).start();
  }

  /**
   * Handles a released touch on the board of whoever is playing: the current online seat or the
   * offline bidding board, and in online mode mirrors each successful action to the server.
   */
  private void handleBoardTouch(TouchPoint touch) {
    SolitaireBoard board;
    if (this.context.getPlayMode() == 1) {
      board = this.table.getCurrentSeat();
    } else {
      board = this.bidding.getBoard();
    }

    Set<Card> cards = board.getCards();
    // Touches are ignored while a card is held as the current card.
    if (board.getCurrent() == null) {
      boolean hit = false;
      // Board state 0 is the draw step: the stock hotspot at 298,201 or the discard hotspot at
      // 447,201 draws a card, and only a successful draw is sent.
      if (board.getState() == 0) {
        if (Hit.contains(touch.x, touch.y, 5, 5, 298, 201, 55, 77)) {
          if (board.drawCard(true) && this.context.getPlayMode() == 1) {
            this.app.getNetworkClient().sendDraw(true);
          }
        } else if (Hit.contains(touch.x, touch.y, 5, 5, 447, 201, 55, 77)
            && board.drawCard(false)
            && this.context.getPlayMode() == 1) {
          this.app.getNetworkClient().sendDraw(false);
        }
      } else {
        int index = 0;

        // The index counts cards in the set's iteration order and stops at the first card whose
        // area contains the touch, so it matches the position passed to selectIndex.
        for (Iterator<Card> iterator = cards.iterator(); iterator.hasNext(); ++index) {
          Card card = iterator.next();
          if (Hit.contains(touch.x, touch.y, 5, 5, (int) card.x, (int) card.y, 55, 77)) {
            hit = true;
            break;
          }
        }

        if (hit) {
          board.selectIndex(index);
        }

        // With a card selected, the discard hotspot discards it; otherwise the touch is tried
        // against the piles and then the rack.
        if (board.getSelectedIndex() != -1) {
          if (Hit.contains(touch.x, touch.y, 5, 5, 447, 201, 55, 77)) {
            board.discardSelected();
            if (this.context.getPlayMode() == 1) {
              this.app.getNetworkClient().sendDiscard(board.getSelectedIndex());
            }
          } else {
            Meld[] piles = board.getPiles();
            int count = piles.length;

            int slot;
            Meld meld;
            for (slot = 0; slot < count; ++slot) {
              meld = piles[slot];
              List<Integer> positions;
              if (Hit.contains(touch.x, touch.y, 5, 5, meld.originX, meld.originY, meld.width, meld.height)
                  && !(positions = board.collectMatchingIndices()).isEmpty()) {
                if (this.context.getPlayMode() == 1) {
                  this.app.getNetworkClient().sendLayDown(positions);
                }

                return;
              }
            }

            // Rack slots are tried last; the first slot hit ends the search whether or not the
            // move succeeded, and only a successful move is sent.
            Meld[] rack = board.getRack();
            count = rack.length;

            for (slot = 0; slot < count; ++slot) {
              meld = rack[slot];
              if (Hit.contains(touch.x, touch.y, 5, 5, meld.originX, meld.originY, meld.width, meld.height)) {
                if (board.moveSelectedTo(meld) && this.context.getPlayMode() == 1) {
                  this.app.getNetworkClient().sendAddToMeld(slot, board.getSelectedIndex());
                }

                return;
              }
            }
          }
        }
      }
    }

  }

  /**
   * Converts the remaining time to whole seconds by integer division; for example 12500 ms left
   * gives 12, and any negative count is shown as "0".
   */
  private void updateCountdown() {
    this.secondsLeft = (this.deadline - System.currentTimeMillis()) / 1000L;
    if (this.lastSeconds != this.secondsLeft) {
      this.lastSeconds = this.secondsLeft;
      this.secondsText = this.secondsLeft < 0L ? "0" : String.valueOf(this.secondsLeft);
    }

  }

  /**
   * Reads one input sample per frame; while the fade runs only updateFade() acts, and an open quit
   * panel takes yes and no taps before game logic.
   */
  @Override
  public void update() {
    Input gameInput = this.app.getAssets().readInput();
    TouchPoint touch = new TouchPoint(gameInput.x, gameInput.y, gameInput.down);
    if (!this.context.getCanvas().isReady()) {
      this.updateFade();
    } else if (this.quitPanelOpen && Tap.isTapped(this.yesButton, touch)) {
      this.app.getSoundManager().playSoundEffect("sound/328118__tealbird__pop-7.mp3");
      this.state = 7;
      this.context.restartFade();
    } else if (this.quitPanelOpen && Tap.isTapped(this.noButton, touch)) {
      this.app.getSoundManager().playSoundEffect("sound/328118__tealbird__pop-7.mp3");
      this.quitPanelOpen = false;
    } else {
      // The back key or exit button toggles the quit panel only in play state 3.
      if ((this.context.isBackPressed() || Tap.isTapped(this.exitButton, touch)) && this.state == 3) {
        this.app.getSoundManager().playSoundEffect("sound/328118__tealbird__pop-7.mp3");
        this.quitPanelOpen = !this.quitPanelOpen;
      }

      if (this.context.getPlayMode() == 0) {
        this.updateOffline(touch);
      } else {
        this.updateOnline(touch);
      }
    }

  }

  /**
   * Clears and scales to the 800 by 480 layout, draws the background, then the mode's seat labels
   * and cards, state panels, the quit panel and last the exit button so it stays on top.
   */
  @Override
  public void draw(GL10 gl) {
    gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
    gl.glLoadIdentity();
    gl.glScalef(this.scaleX, this.scaleY, 0.0F);
    this.spriteBatch.begin();
    this.spriteBatch.translate(0, 0);
    this.spriteBatch.drawTexture(this.background, 0, 0);
    int seat;
    if (this.context.getPlayMode() == 0) {
      // The turn or wait banner uses BiddingState's own state 4 to tell the human's turn from a
      // CPU turn.
      if (this.state == 3 || this.state == 7) {
        if (this.bidding.getState() == 4) {
          this.spriteBatch.drawTexture(this.turnTexture, 360, 192);
        } else {
          this.spriteBatch.drawTexture(this.waitTexture, 360, 192);
        }
      }

      this.textRect.x = 291;
      this.textRect.y = 0;
      this.textRect.width = 218;
      this.textRect.height = 20;
      this.font.drawText(0, 1, "CPU", 20, this.textRect, 1, 1, 0.0F, null);
      this.textRect.x = 0;
      this.textRect.y = 126;
      this.textRect.width = 20;
      this.textRect.height = 228;
      this.font.drawText(0, 1, "C\nP\nU", 20, this.textRect, 1, 1, 90.0F, null);
      this.textRect.x = 780;
      this.textRect.y = 126;
      this.textRect.width = 20;
      this.textRect.height = 228;
      this.font.drawText(0, 1, "C\nP\nU", 20, this.textRect, 1, 1, 90.0F, null);
      this.textRect.x = 291;
      // The label row for the human sits 3 pixels higher when the translator language is Arabic.
      this.textRect.y = this.translator.getLanguage().equals("ar") ? 455 : 458;
      this.textRect.width = 218;
      this.textRect.height = 20;
      this.font.drawText(0, 1, this.youLabel, 20, this.textRect, 1, 1, 0.0F, null);
      this.font.flush();
      // Cards are drawn in order melds, stock, discards, hands, so hands overlap the table cards.
      Card current = this.bidding.getBoard().getCurrent();

      for (seat = 0; seat < 4; ++seat) {
        Meld[] melds = this.bidding.getMelds(seat);

        for (Meld meld : melds) {
          for (Card card : meld.getCards()) {
            this.drawCard(card, current);
          }
        }
      }

      for (Card card : this.bidding.getStock()) {
        this.drawCard(card, current);
      }

      for (Card card : this.bidding.getDiscards()) {
        this.drawCard(card, current);
      }

      for (seat = 0; seat < 4; ++seat) {
        for (Card card : this.bidding.getHand(seat)) {
          this.drawCard(card, current);
        }
      }

      // The held card is painted last, after every other card, so it appears above them.
      if (current != null && current.drawnOnTop) {
        this.drawCard(current, null);
      }

      switch(this.state) {
        case 1:
          this.spriteBatch.drawTexture(this.readyTexture, 296, 201);
        case 2:
        case 3:
        case 5:
        default:
          break;
        case 4:
          ScreenFx.dim(0, 0, 800, 480, 0.0F, 0.0F, 0.0F, 0.3F, this.spriteBatch);
          if (this.bidding.isWon()) {
            this.spriteBatch.drawTexture(this.winTexture, 256, 165);
          } else {
            this.spriteBatch.drawTexture(this.loseTexture, 245, 165);
          }

          this.drawButton(this.okButton);
      }
    } else {
      // During the local turn the remaining seconds replace the turn banner once ten or fewer are
      // left.
      if (this.table.getPhase() == 4 && this.secondsLeft <= 10L) {
        this.textRect.x = 360;
        this.textRect.y = 192;
        this.textRect.width = 80;
        this.textRect.height = 96;
        this.font.drawText(0, 1, this.secondsText, 30, this.textRect, 1, 1, 0.0F, null);
      } else if (this.table.getPhase() == 4 || this.table.getPhase() == 3 || this.state == 7) {
        if (this.table.getPhase() == 4) {
          this.spriteBatch.drawTexture(this.turnTexture, 360, 192);
        } else {
          this.spriteBatch.drawTexture(this.waitTexture, 360, 192);
        }
      }

      this.textRect.x = 291;
      this.textRect.y = 0;
      this.textRect.width = 218;
      this.textRect.height = 20;
      this.font.drawText(0, 1, this.table.getPlayerName(2), 20, this.textRect, 1, 1, 0.0F, null);
      // With two players seat 1 is labelled across the top like seat 2; otherwise it gets a
      // vertical label on the left edge.
      this.textRect.x = this.context.getPlayerCount() != 2 ? 0 : 291;
      this.textRect.y = this.context.getPlayerCount() != 2 ? 126 : 0;
      this.textRect.width = this.context.getPlayerCount() != 2 ? 20 : 218;
      this.textRect.height = this.context.getPlayerCount() != 2 ? 228 : 20;
      this.font.drawText(0, 1, this.table.getPlayerName(1), 20, this.textRect, 1,
          1, this.context.getPlayerCount() != 2 ? 90.0F : 0.0F, null);
      this.textRect.x = 780;
      this.textRect.y = 126;
      this.textRect.width = 20;
      this.textRect.height = 228;
      this.font.drawText(0, 1, this.table.getPlayerName(3), 20, this.textRect, 1, 1, 270.0F, null);
      this.textRect.x = 291;
      this.textRect.y = 458;
      this.textRect.width = 218;
      this.textRect.height = 20;
      this.font.drawText(0, 1, this.table.getPlayerName(0), 20, this.textRect, 1, 1, 0.0F, null);
      this.font.flush();
      // Uses the same drawing order as offline, but loops only over the players in the game.
      Card current = this.table.getCurrentSeat().getCurrent();

      for (seat = 0; seat < this.context.getPlayerCount(); ++seat) {
        Meld[] melds = this.table.getMelds(seat);

        for (Meld meld : melds) {
          for (Card card : meld.getCards()) {
            this.drawCard(card, current);
          }
        }
      }

      for (Card card : this.table.getStock()) {
        this.drawCard(card, current);
      }

      for (Card card : this.table.getDiscards()) {
        this.drawCard(card, current);
      }

      for (seat = 0; seat < this.context.getPlayerCount(); ++seat) {
        for (Card card : this.table.getHand(seat)) {
          this.drawCard(card, current);
        }
      }

      if (current != null && current.drawnOnTop) {
        this.drawCard(current, null);
      }

      switch(this.state) {
        case 1:
          this.spriteBatch.drawTexture(this.synchingTexture, 245, 200);
        case 2:
        case 3:
        case 5:
        default:
          break;
        case 4:
          ScreenFx.dim(0, 0, 800, 480, 0.0F, 0.0F, 0.0F, 0.3F, this.spriteBatch);
          if (this.table.isHumanTurn()) {
            this.spriteBatch.drawTexture(this.winTexture, 256, 165);
          } else {
            this.spriteBatch.drawTexture(this.loseTexture, 245, 165);
          }

          this.drawButton(this.okButton);
          break;
        case 6:
          ScreenFx.dim(0, 0, 800, 480, 0.0F, 0.0F, 0.0F, 0.3F, this.spriteBatch);
          this.spriteBatch.drawTexture(this.lostTexture, 209, 45);
          this.drawButton(this.okButton);
      }
    }

    // The quit panel dims everything beneath it and shows the yes and no buttons that update()
    // checks first.
    if (this.quitPanelOpen) {
      ScreenFx.dim(0, 0, 800, 480, 0.0F, 0.0F, 0.0F, 0.3F, this.spriteBatch);
      this.spriteBatch.drawTexture(this.quitTexture, 312, 110);
      this.drawButton(this.yesButton);
      this.drawButton(this.noButton);
    }

    this.drawButtonIcon(this.exitButton);
  }

  /**
   * Resets every piece of per-game state, including the queues the network thread fills, so no
   * deck or messages from an earlier game leak in.
   */
  @Override
  public void enter() {
    this.app.getSoundManager().playTrack(RandomUtil.nextInt(5), true);
    this.context.restartFade();
    this.deck.clear();
    this.incomingMessages.clear();
    this.state = 0;
    this.countdown = 60;
    this.table.reset();
    this.bidding.reset();
    this.quitPanelOpen = false;
    // The back design is fixed for the whole game and used for every face-down card.
    this.backIndex = RandomUtil.nextInt(5);
  }
}
