/*
 * Draws the heads-up display for a two-fighter duel and runs two small particle effects. The
 * display shows health bars, super meters, portraits, win markers, a timer and pop-up boxes.
 * handleEvent records where a pop-up goes and starts its frame counter, and drawBattle draws the
 * pop-up and counts that counter down on every call. The particle arrays are shared: initParticles
 * sizes them to 72 and initSparks sizes them to 8, so the matching update and draw pair must
 * follow the last init call. Every coordinate is worked out in half-size units and doubled when
 * drawn, and the clip is reset to the full doubled screen before each group of draws.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DuelScene extends BaseScreen {
 private int baseY;
 public PixelSurface surface;
 private String[] labels2;
 private int bottomMargin;
 private int frameCounter;
 private Sprite avatarSprite;
 private PixelSurface facesFrames;
 private PixelSurface boldFont;
 public Fighter leftRacer;
 public Fighter rightRacer;
 private boolean raceStarted;
 private int gameMode;
 public int bumpCooldown;
 public Sprite boostTimerMain;
 private Image energyImage;
 private Image barImage;
 private int countdown;
 private int lapCount;
 public int bonusCount;
 private int messageX;
 private int messageY;
 private int messageTimer;
 private int bonusLevel;
 private int infoCode;
 private String banner;
 public boolean hasOverlay;
 private boolean player1Active;
 private int flashPhase;
 public int delayTimer;
 public boolean crashed;
 // Particle positions and velocities, in 8.8 fixed point.
 private int[] particleX;
 private int[] particleY;
 private int[] particleVX;
 private int[] angleTable;
 private int[] delayTable;
 public int countdown2;
 private int carIndex;
 private int opponentLane;

 // Draws the health bars, super meters, avatars, lap markers and pop-up messages.
 private void drawBattle(Graphics graphics, int slide) {
  int marginX = 4;
  int imageY = 6;
  int healthWidth = 64;
  int healthHeight = 5;
  int healthInset = 4;
  int healthY = 8;
  int meterInset = 2;
  int meterWidth = 27;
  int meterHeight = 3;
  int largeOffset = 0;
  int unusedOffset = 0;
  int imageWidth;
  int halfImageWidth = (imageWidth = energyImage.getWidth()) / 2;
  int meterY = imageY + (energyImage.getHeight() / 2 + 2);
  // The large layout is chosen when the energy image is wider than 160 pixels. For example, a
  // 200-pixel image gives halfImageWidth 100, which passes the test, so the health bars grow to 84
  // units and the portraits shift by 8.
  if(halfImageWidth > 80) {
   largeOffset = 8;
   healthInset = 5;
   healthY = 8;
   healthWidth = 84;
   healthHeight = 7;
   meterInset = 3;
   meterWidth = 32;
   meterHeight = 5;
   marginX += 2;
   imageY += 3;
   healthY += 3;
   meterY += 7;
  }
  graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
  int rightEdge;
  // For example, with screenWidth 120, marginX 4 and a 100-pixel image, rightEdge is 116 and
  // rightImageX is 116 - 50 = 66.
  int rightImageX = (rightEdge = screenWidth - marginX) - energyImage.getWidth() / 2;
  graphics.drawImage(energyImage, (marginX + slide) * 2, imageY * 2, 0);
  graphics.drawImage(energyImage, (rightImageX - slide) * 2, imageY * 2, 0);
  int leftMeterX = marginX + slide + energyImage.getWidth() / 2 - barImage.getWidth() / 2;
  graphics.drawImage(barImage, leftMeterX * 2, meterY * 2, 0);
  graphics.drawImage(barImage, (rightImageX - slide) * 2, meterY * 2, 0);
  
  // superMeter runs from 0 up to 256 for a full meter. With meterWidth 27 and superMeter 128, the
  // fill is 27*128 >> 8 = 13 units. Once the meter is full, the colours switch on two of every
  // four frames, because (frameCounter & 3) <= 1 holds for frame values 0 and 1.
  int leftMeterFill = meterWidth * leftRacer.superMeter >> 8;
  graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
  graphics.setColor(65280);
  if( leftRacer.superMeter >= 256 && (frameCounter & 3) <= 1 )
   graphics.setColor(16711680);
  // Three rectangles make up each meter: the body, a 2-pixel strip over its top, and a 2-pixel
  // strip at its bottom edge.
  graphics.fillRect((leftMeterX + meterInset) * 2, (meterY + 1) * 2, leftMeterFill * 2, meterHeight * 2);
  graphics.setColor(14089984);
  if( leftRacer.superMeter >= 256 && (frameCounter & 3) <= 1 )
   graphics.setColor(16752640);
  graphics.fillRect((leftMeterX + meterInset) * 2, (meterY + 1) * 2, leftMeterFill * 2, 2);
  graphics.setColor(45707);
  if( leftRacer.superMeter >= 256 && (frameCounter & 3) <= 1 )
   graphics.setColor(0xa00000);
  graphics.fillRect((leftMeterX + meterInset) * 2, (meterY + meterHeight) * 2, leftMeterFill * 2, 2);
  
  int rightMeterFill = meterWidth * rightRacer.superMeter >> 8;
  graphics.setColor(65280);
  if( rightRacer.superMeter >= 256 && (frameCounter & 3) <= 1)
   graphics.setColor(16711680);
  // The right meter fills leftward from the inner right end of its bar, so its x is the bar's
  // right end minus the inset minus the fill.
  graphics.fillRect(((rightImageX - slide) + barImage.getWidth() / 2 - meterInset - rightMeterFill) * 2, (meterY + 1) * 2, rightMeterFill * 2, meterHeight * 2);
  graphics.setColor(14089984);
  if( rightRacer.superMeter >= 256 && (frameCounter & 3) <= 1)
   graphics.setColor(16752640);
  graphics.fillRect(((rightImageX - slide) + barImage.getWidth() / 2 - meterInset - rightMeterFill) * 2, (meterY + 1) * 2, rightMeterFill * 2, 2);
  graphics.setColor(45707);
  if( rightRacer.superMeter >= 256 && (frameCounter & 3) <= 1)
   graphics.setColor(0xaf0000);
  graphics.fillRect(((rightImageX - slide) + barImage.getWidth() / 2 - meterInset - rightMeterFill) * 2, (meterY + meterHeight) * 2, rightMeterFill * 2, 2);
  
  // Health is scaled the same way as the meter. For example, health 128 on a 64-unit bar gives 32
  // units.
  int leftHealth = healthWidth * leftRacer.health >> 8;
  int rightHealth = healthWidth * rightRacer.health >> 8;
  // The recently lost part of the bar is drawn as a chunk next to the remaining health.
  // damageTaken drops by 2 on every draw and is clamped at 0, so the chunk drains away. For
  // example, damageTaken 40 on a 64-unit bar is 64*40 >> 8 = 10 units, and it is gone after 20
  // draws.
  if(leftRacer.damageTaken > 0) {
   graphics.setColor(13631488);
   int damage = healthWidth * leftRacer.damageTaken >> 8;
   graphics.fillRect((marginX + healthInset + leftHealth + slide) * 2, healthY * 2, (damage + 1) * 2, healthHeight * 2);
   graphics.setColor(16711680);
   graphics.fillRect((marginX + healthInset + leftHealth + slide) * 2, healthY * 2, (damage + 1) * 2, 4);
   graphics.setColor(10747904);
   graphics.fillRect((marginX + healthInset + leftHealth + slide) * 2, (healthY + healthHeight - 1) * 2, (damage + 1) * 2, 2);
   leftRacer.damageTaken -= 2;
   if(leftRacer.damageTaken < 0)
    leftRacer.damageTaken = 0;
  }
  if(rightRacer.damageTaken > 0) {
   graphics.setColor(13631488);
   int damage = healthWidth * rightRacer.damageTaken >> 8;
   // On the right side, the chunk sits just to the left of the remaining health, since the right
   // bar shrinks toward its right end.
   graphics.fillRect((rightImageX + meterHeight + (healthWidth - rightHealth) - damage - slide) * 2, healthY * 2, (damage + 1) * 2, healthHeight * 2);
   graphics.setColor(16711680);
   graphics.fillRect((rightImageX + meterHeight + (healthWidth - rightHealth) - damage - slide) * 2, healthY * 2, (damage + 1) * 2, 4);
   graphics.setColor(10747904);
   graphics.fillRect((rightImageX + meterHeight + (healthWidth - rightHealth) - damage - slide) * 2, (healthY + healthHeight - 1) * 2, (damage + 1) * 2, 2);
   rightRacer.damageTaken -= 2;
   if(rightRacer.damageTaken < 0)
    rightRacer.damageTaken = 0;
  }
  // Any nonzero health shows at least one unit. Health 3 on a 64-unit bar scales to 0, but this
  // raises it to 1 so a sliver stays visible.
  if(leftRacer.health != 0 && leftHealth == 0)
   leftHealth = 1;
  if(rightRacer.health != 0 && rightHealth == 0)
   rightHealth = 1;
  
  graphics.setColor(16764974);
  boolean leftLow = false;
  // The low-health flash needs all of these: health below 64 (a quarter of 256), frames where
  // (frameCounter & 7) >= 5 (three of every eight), state 7, and the round not yet ended.
  if(leftRacer.health < 64 && (frameCounter & 7) >= 5 && state == 7 && !crashed)
   leftLow = true;
  if(leftLow)
   graphics.setColor(13631488);
  graphics.fillRect((marginX + healthInset + slide) * 2, healthY * 2, leftHealth * 2, (healthHeight - 1) * 2);
  graphics.setColor(16776960);
  if(leftLow)
   graphics.setColor(16711680);
  graphics.fillRect((marginX + healthInset + slide) * 2, healthY * 2, leftHealth * 2, 4);
  graphics.setColor(16753757);
  if(leftLow)
   graphics.setColor(10747904);
  graphics.fillRect((marginX + healthInset + slide) * 2, (healthY + healthHeight - 1) * 2, leftHealth * 2, 2);
  
  graphics.setColor(16764974);
  boolean rightLow = false;
  if(rightRacer.health < 64 && (frameCounter & 7) >= 5 && state == 7 && !crashed)
   rightLow = true;
  if(rightLow)
   graphics.setColor(13631488);
  // The right bar is offset by healthWidth - rightHealth, so it stays anchored to its outer end
  // and empties toward it.
  graphics.fillRect((rightImageX + healthInset + (healthWidth - rightHealth) - slide) * 2, healthY * 2, rightHealth * 2, (healthHeight - 1) * 2);
  graphics.setColor(16776960);
  if(rightLow)
   graphics.setColor(16711680);
  graphics.fillRect((rightImageX + healthInset + (healthWidth - rightHealth) - slide) * 2, healthY * 2, rightHealth * 2, 4);
  graphics.setColor(16753757);
  if(rightLow)
   graphics.setColor(10747904);
  graphics.fillRect((rightImageX + healthInset + (healthWidth - rightHealth) - slide) * 2, (healthY + healthHeight - 1) * 2, rightHealth * 2, 2);
  
  // The portraits move a quarter as far as the bars during a slide.
  int avatarOffset = slide >> 2;
  // One sprite draws both portraits, so frameIndex, mirroring and overlay are all set again before
  // each render. The overlay switches to boldFont while that fighter's damageTaken is above 20.
  avatarSprite.frameIndex = carIndex;
  avatarSprite.mirrorX = true;
  avatarSprite.overlayRenderer = facesFrames;
  if(leftRacer.damageTaken > 20)
   avatarSprite.overlayRenderer = boldFont;
  avatarSprite.advanceFrame();
  avatarSprite.renderFrame(graphics, 28 + largeOffset + avatarOffset, 18 + largeOffset);
  
  avatarSprite.frameIndex = opponentLane;
  avatarSprite.mirrorX = false;
  avatarSprite.overlayRenderer = facesFrames;
  if(rightRacer.damageTaken > 20)
   avatarSprite.overlayRenderer = boldFont;
  avatarSprite.advanceFrame();
  avatarSprite.renderFrame(graphics, screenWidth - 28 - largeOffset - avatarOffset, 18 + largeOffset);
  // Mode 47 shows lapCount as one centred number. Other modes show each fighter's stepCounter
  // beside its portrait, plus lapCount markers.
  if(gameMode != 47) {
   drawText(graphics, new StringBuffer().append("X").append(leftRacer.stepCounter).toString(), 29 + avatarOffset + largeOffset, 30 + largeOffset, 1, 4);
   String s = new StringBuffer().append(rightRacer.stepCounter).append("X").toString();
   drawText(graphics, s, screenWidth - 30 - largeOffset - measureText(s, 1, true) - avatarOffset, 30 + largeOffset, 1, 4);
   
   graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
   // Shift binds more loosely than subtraction, so the markers are centred as a row 7 units per
   // marker wide. For example, with screenWidth 120 and 3 laps, (120 - 21) >> 1 gives 49.
   int lapX = screenWidth - lapCount * 7 >> 1;
   for(int lap = 0; lap < lapCount; lap++) {
    graphics.setColor(0);
    // Each marker is three nested rectangles, and each rectangle is drawn twice with a one-pixel
    // offset to make a 2-pixel outline at doubled scale.
    graphics.drawRect((lapX + 1) * 2, (avatarOffset + 22 + largeOffset) * 2, 5 * 2, 10 * 2);
    graphics.drawRect((lapX + 1) * 2 + 1, (avatarOffset + 22 + largeOffset) * 2 + 1, 5 * 2, 10 * 2);
    graphics.setColor(0xffffff);
    graphics.drawRect((lapX + 2) * 2, (avatarOffset + 23 + largeOffset) * 2, 3 * 2, 8 * 2);
    graphics.drawRect((lapX + 2) * 2 + 1, (avatarOffset + 23 + largeOffset) * 2 + 1, 3 * 2, 8 * 2);
    graphics.setColor(0xbbff);
    graphics.drawRect((lapX + 3) * 2, (avatarOffset + 24 + largeOffset) * 2, 1 * 2, 6 * 2);
    graphics.drawRect((lapX + 3) * 2 + 1, (avatarOffset + 24 + largeOffset) * 2 + 1, 1 * 2, 6 * 2);
    lapX += 7;
   }

  } else {
   String s = Integer.toString(lapCount);
   drawText(graphics, s, screenWidth - measureText(s, 1, true) >> 1, avatarOffset + 22 + largeOffset, 1, 4);
  }
  // The large layout pushes the timer 4 units lower.
  if(energyImage.getWidth() / 2 > 80)
   avatarOffset += 4;
  // A countdown of 0 or less shows "0". From 1 to 5 the number blinks, visible on four of every
  // eight frames. Above 5 it stays steady.
  if(countdown <= 0)
   drawText(graphics, "0", screenWidth - measureText("0", 1, true) >> 1, 6 + avatarOffset, 0, 4);
  else
  if(countdown > 5 || (frameCounter & 7) <= 3) {
   String s = Integer.toString(countdown);
   drawText(graphics, s, screenWidth - measureText(s, 0, true) >> 1, 6 + avatarOffset, 0, 4);
  }
  // Event 2 sets messageTimer to 12, so this box stays for 12 draws. It uses text entry 17, and
  // the box is taller when baseY is above 20.
  if(messageTimer > 0) {
   int boxHeight = 15;
   if(baseY > 20)
    boxHeight = 17;
   messageTimer--;
   int boxWidth = textWidth(17);
   graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
   graphics.setColor(255, 0, 89);
   graphics.fillRect((messageX - 5) * 2, (messageY - 5) * 2, (boxWidth + 10) * 2, boxHeight * 2);
   graphics.setColor(0xffffff);
   graphics.drawRect((messageX - 5) * 2, (messageY - 5) * 2, (boxWidth + 10) * 2, boxHeight * 2);
   graphics.drawRect((messageX - 5) * 2 + 1, (messageY - 5) * 2 + 1, (boxWidth + 10) * 2, boxHeight * 2);
   drawMessageBox(graphics, 17, messageX, messageY - 3, -1, -1, -1);
  }
  // Event 3 sets bonusLevel to 25. The box takes the width of whichever is wider: the info text,
  // or the banner plus label 2 with 5 units between them. Both rows are right-aligned inside the
  // box, and the banner blinks.
  if(bonusLevel > 0) {
   bonusLevel--;
   int boxWidth = textWidth(infoCode);
   int bannerWidth = measureText(banner, 1, false) + 5 + measureText(labels2[2], 1, false);
   int boxHeight = 17;
   if(baseY > 20)
    boxHeight = 22;
   if(bannerWidth > boxWidth)
    boxWidth = bannerWidth;
   graphics.setColor(255, 0, 89);
   graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
   graphics.fillRect((messageX - 5) * 2, (messageY - 3) * 2, (boxWidth + 10) * 2, boxHeight * 2);
   graphics.setColor(0xffffff);
   graphics.drawRect((messageX - 5) * 2, (messageY - 3) * 2, (boxWidth + 10) * 2, boxHeight * 2);
   graphics.drawRect((messageX - 5) * 2 + 1, (messageY - 3) * 2 + 1, (boxWidth + 10) * 2, boxHeight * 2);
   drawMessageBox(graphics, infoCode, messageX + boxWidth - textWidth(infoCode), messageY - 3, -1, -1, -1);
   int bannerX = messageX + boxWidth - measureText(banner, 1, false);
   if((frameCounter & 3) <= 1)
    drawText(graphics, banner, bannerX, messageY + bottomMargin - 4, 1, 16);
   drawMessageBox(graphics, 2, bannerX - (5 + measureText(labels2[2], 1, false)), messageY + bottomMargin - 4, -1, -1, -1);
  }
  // Event 4 starts this count at 30. When it reaches 0 it is set to -1 instead, so bonusCount is
  // never left at 0 after a draw. A fixed "500" blinks beside label 2.
  if(bonusCount > 0) {
   int boxHeight = 17;
   if(baseY > 20)
    boxHeight = 22;
   bonusCount--;
   if(bonusCount == 0)
    bonusCount = -1;
   int boxWidth = textWidth(1);
   graphics.setColor(255, 0, 89);
   graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
   graphics.fillRect((messageX - 5) * 2, (messageY - 3) * 2, (boxWidth + 10) * 2, boxHeight * 2);
   graphics.setColor(0xffffff);
   graphics.drawRect((messageX - 5) * 2, (messageY - 3) * 2, (boxWidth + 10) * 2, boxHeight * 2);
   graphics.drawRect((messageX - 5) * 2 + 1, (messageY - 3) * 2 + 1, (boxWidth + 10) * 2, boxHeight * 2);
   drawMessageBox(graphics, 1, messageX, messageY - 3, -1, -1, -1);
   int labelX = messageX + boxWidth - textWidth(2);
   if((frameCounter & 3) <= 1)
    drawText(graphics, "500", labelX - 5 - measureText("500", 1, false), messageY + bottomMargin - 4, 1, 16);
   drawMessageBox(graphics, 2, labelX, messageY + bottomMargin - 4, -1, -1, -1);
  }
 }

 /**
  * While state is 10, only event 2 gets through. Event 0 starts the overlay and notes which side
  * started it. Event 1 ends the round. Event 2 places the pop-up from the fighter's sprite. Events
  * 3 and 4 show score boxes, for the left fighter only.
  */
 public final void handleEvent(int event, Fighter fighter, int value, int code) {
  if(state == 10 && event != 2)
   return;
  if(event == 0) {
   bumpCooldown = 0;
   hasOverlay = true;
   flashPhase = 0;
   boostTimerMain.setDirection(true);
   if(fighter == leftRacer) {
    player1Active = true;
    return;
   }
   player1Active = false;
   return;
  }
  if(event == 1) {
   // The crashed flag makes sure a round's result is counted only once, however many times event 1
   // arrives.
   if(!crashed) {
    delayTimer = 10;
    crashed = true;
    raceStarted = false;
    leftRacer.extendedReach = false;
    rightRacer.extendedReach = false;
    leftRacer.applyStance();
    rightRacer.applyStance();
    // The fighter with more health gets the stepCounter point. When health is equal, the else
    // branch runs and the right fighter gets it.
    if(leftRacer.health > rightRacer.health) {
     leftRacer.stepCounter++;
     if(leftRacer == leftRacer)
      raceStarted = true;
    } else {
     rightRacer.stepCounter++;
     if(rightRacer == leftRacer)
      raceStarted = true;
    }
    // When raceStarted is set, countdown2 becomes 2. A win at full health (256) also adds 1000 to
    // the left fighter's score.
    if(raceStarted) {
     countdown2 = 2;
     if(leftRacer.health == 256) {
      leftRacer.score += 1000;
      return;
     }
    }
   }
  } else
  if(event == 2) {
   messageTimer = 12;
   bonusLevel = 0;
   // The extra 10 matches the padding that drawBattle adds around the text when it draws the box.
   int boxWidth = textWidth(17) + 10;
   int x = fighter.sprite.screenX;
   int boxX;
   // An unmirrored fighter gets the box to the left of its screenX, and a mirrored one gets it to
   // the right, shifted by half of halfWidth. The result is then kept between 8 and screenWidth -
   // 8. For example, screenX 20, boxWidth 60 and halfWidth 16 give -32, which is clamped to 8.
   if(!fighter.sprite.mirrorX)
    boxX = (x - boxWidth) + (fighter.halfWidth >> 1);
   else
    boxX = (x + boxWidth) - (fighter.halfWidth >> 1);
   if(boxX < 8)
    boxX = 8;
   if(boxX + boxWidth > screenWidth - 8)
    boxX = screenWidth - 8 - boxWidth;
   messageX = boxX;
   messageY = fighter.sprite.screenY - 25;
   return;
  } else
  if(event == 3) {
   if(fighter != leftRacer)
    return;
   bumpCooldown = 2;
   bonusLevel = 25;
   banner = Integer.toString(value);
   messageTimer = 0;
   bonusCount = -1;
   if(code == 18)
    countdown2 = 2;
   infoCode = code;
   int boxWidth = textWidth(infoCode) + 10;
   int x = fighter.sprite.screenX;
   int boxX;
   if(!fighter.sprite.mirrorX)
    boxX = (x - boxWidth) + (fighter.halfWidth >> 1);
   else
    boxX = (x + boxWidth) - (fighter.halfWidth >> 1);
   if(boxX < 8)
    boxX = 8;
   if(boxX + boxWidth > screenWidth - 8)
    boxX = screenWidth - 8 - boxWidth;
   messageX = boxX;
   int boxY;
   // Unlike events 2 and 4, this box is capped at half the screen height.
   if((boxY = fighter.sprite.screenY - 25) > screenHeight >> 1)
    boxY = screenHeight >> 1;
   messageY = boxY;
   return;
  } else
  if(event == 4) {
   // An event 4 from the right fighter only cancels any bonus box that is showing.
   if(fighter != leftRacer) {
    bonusCount = -1;
    return;
   }
   bumpCooldown = 4;
   bonusCount = 30;
   int boxWidth = textWidth(1);
   int x = fighter.sprite.screenX;
   int boxX;
   if(!fighter.sprite.mirrorX)
    boxX = (x - boxWidth) + (fighter.halfWidth >> 1);
   else
    boxX = (x + boxWidth) - (fighter.halfWidth >> 1);
   if(boxX < 8)
    boxX = 8;
   if(boxX + boxWidth > screenWidth - 8)
    boxX = screenWidth - 8 - boxWidth;
   messageX = boxX;
   messageY = fighter.sprite.screenY - 25;
  }
 }

 /**
  * Each of the 72 particles is respawned at an emitter and then pushed down by up to 100 random
  * pixels. This spreads them out at the start instead of bunching them at the emitters.
  */
 private void initParticles() {
  particleX = new int[72];
  particleY = new int[72];
  particleVX = new int[72];
  angleTable = new int[72];
  delayTable = new int[72];
  for(int i = 0; i < 72; i++) {
   resetParticle(i);
   particleY[i] += random(100) << 8;
  }

 }

 private void initSparks() {
  particleX = new int[8];
  particleY = new int[8];
  particleVX = new int[8];
  angleTable = new int[8];
  delayTable = new int[8];
  for(int i = 0; i < 8; i++)
   resetSpark(i);

 }

 /**
  * Every tick, each particle moves left by particleVX and down by angleTable, in 8.8 units, so 400
  * is about 1.5 pixels. When its delay runs out, both speeds are rolled again. floorY follows the
  * screen height relative to 208. Because shift binds last, the respawn line is (floorY +
  * random(20)) << 8, which gives each particle a ragged floor.
  */
 private void updateParticles() {
  int floorY = 190 + screenHeight - 208;
  for(int j = 0; j < 72; j++) {
   particleX[j] -= particleVX[j];
   particleY[j] += angleTable[j];
   delayTable[j]--;
   if(delayTable[j] <= 0) {
    particleVX[j] = random(400);
    angleTable[j] = 30 + random(400);
    delayTable[j] = 5 + random(30);
   }
   if((particleY[j] >= floorY + random(20) << 8))
    resetParticle(j);
  }

 }

 /**
  * Sparks move right and down. Each spark respawns as soon as its short delay runs out, not when
  * it hits a floor.
  */
 private void updateSparks() {
  for(int i = 0; i < 8; i++) {
   particleX[i] += particleVX[i];
   particleY[i] += angleTable[i];
   delayTable[i]--;
   if(delayTable[i] <= 0)
    resetSpark(i);
  }

 }

 // Respawns a particle at one of twelve fixed emitter points.
 private void resetParticle(int i) {
  int _X = 243;
  int _Y = 125;
  switch(random(12)) {
  case 0:
   _X = 200;
   _Y = 135;
   break;
  case 1:
   _X = 250;
   _Y = 142;
   break;
  case 2:
   _X = 251;
   _Y = 118;
   break;
  case 3:
   _X = 243;
   _Y = 125;
   break;
  case 4:
   _X = 275;
   _Y = 116;
   break;
  case 5:
   _X = 290;
   _Y = 108;
   break;
  case 6:
   _X = 267;
   _Y = 142;
   break;
  case 7:
   _X = 290;
   _Y = 152;
   break;
  case 8:
   _X = 283;
   _Y = 130;
   break;
  case 9:
   _X = 300;
   _Y = 130;
   break;
  case 10:
   _X = 300;
   _Y = 113;
   break;
  case 11:
   _X = 296;
   _Y = 114;
   break;
  default:
   break;
  }
  
  // Shifting by screenHeight - 208 keeps the emitters at the same distance from the bottom edge.
  // For example, screenHeight 240 moves them down 32.
  _Y += screenHeight - 208;
  particleX[i] = _X << 8;
  particleY[i] = _Y << 8;
  particleVX[i] = random(400);
  angleTable[i] = 30 + random(400);
  // The first delay is 5 plus random(10). Re-rolls in updateParticles use 5 plus random(30), so
  // the first direction change comes sooner.
  delayTable[i] = 5 + random(10);
 }

 private void resetSpark(int i) {
  int offsetX = 0;
  // The spark's vertical range starts 20 above the top and grows with the screen height. x always
  // starts near 170.
  int y = random(130 + screenHeight - 208) - 20;
  int x = 0;
  int velocityX = random(250);
  x = 170 + random(4);
  particleX[i] = x << 8;
  particleY[i] = y << 8;
  particleVX[i] = velocityX;
  angleTable[i] = 300 + random(600);
  delayTable[i] = 2 + random(8);
 }

 // Particles come in groups of four, each drawn with a different dot shape above level_y.
 private void drawParticles(Graphics graphics, int scrollX, int scrollY) {
  graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
  graphics.setColor(16239831);
  int level_y = 150 + screenHeight - 208;
  for(int j4 = 0; j4 < 72; j4++) {
   int x;
   if((x = (particleX[j4] >> 8) - scrollX) >= 0 && x <= screenWidth )
    graphics.fillRect(x * 2, ((particleY[j4] >> 8) - scrollY) * 2, 2, 2);
   j4++;
   if((x = (particleX[j4] >> 8) - scrollX) >= 0 && x <= screenWidth ) {
    int y;
    if((y = (particleY[j4] >> 8) - scrollY) < level_y )
     graphics.fillRect(x * 2, y * 2, 4, 2);
    else
     graphics.fillRect(x * 2, y * 2, 2, 2);
   }
   j4++;
   if((x = (particleX[j4] >> 8) - scrollX) >= 0 && x <= screenWidth ) {
    int y;
    if((y = (particleY[j4] >> 8) - scrollY) < level_y )
     graphics.fillRect(x * 2, y * 2, 2, 4);
    else
     graphics.fillRect(x * 2, y * 2, 2, 2);
   }
   j4++;
   if((x = (particleX[j4] >> 8) - scrollX) >= 0 && x <= screenWidth ) {
    int y;
    if((y = (particleY[j4] >> 8) - scrollY) < level_y )
     graphics.fillRect(x * 2, y * 2, 4, 4);
    else
     graphics.fillRect(x * 2, y * 2, 2, 2);
   }
  }

 }

 private void drawSparks(Graphics graphics, int scrollX, int scrollY) {
  graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
  graphics.setColor(0xe7fd);
  graphics.setColor(0xffffff);
  // Sparks are handled in pairs: the first is a 2x2 dot and the second is twice as tall. The count
  // of 8 is even, so the second index is always in range.
  for(int i4 = 0; i4 < 8; i4++) {
   int x;
   if((x = (particleX[i4] >> 8) - scrollX) >= 0 && x <= screenWidth )
    graphics.fillRect(x * 2, ((particleY[i4] >> 8) - scrollY) * 2, 2, 2);
   i4++;
   if((x = (particleX[i4] >> 8) - scrollX) >= 0 && x <= screenWidth )
    graphics.fillRect(x * 2, ((particleY[i4] >> 8) - scrollY) * 2, 2, 4);
  }

 }
}
