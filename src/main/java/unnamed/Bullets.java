/*
 * Keeps every live bullet in a fixed pool of parallel arrays, one slot per bullet, where count
 * marks how many leading slots are live. init must run once before any spawn. spawnBullet and
 * spawnSpecial fill the next slot, or overwrite one when the pool is full and ring wrapping is
 * asked for. updateAll advances each bullet's age and motion every tick and removes expired or
 * hitting bullets, and draw renders them. Removal swaps the last live slot into the freed one, so
 * a slot index returned by a spawn call can later hold a different bullet; saveState and loadState
 * persist the first count entries of each array.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Bullets
{
	/**
	 * Fixed-point base speeds; updateScale divides them by its factor to get baseSpeed and
	 * altSpeed.
	 */
	public static final int
		speedUnit=GameCanvas2.toFixed(18),
		rangeUnit=GameCanvas2.toFixed(30);
	/**
	 * scaleDivisor feeds the homing acceleration computed in updateScale, and MAX_BULLETS sizes
	 * every array and bounds count.
	 */
	private static final int
		scaleDivisor=speedUnit*30/5,
		turnAngle=100,
		MAX_BULLETS=192;
	/**
	 * Largest heading change a homing bullet makes per tick, in fixed-point degrees; updateScale
	 * recomputes it from turnCap.
	 */
	private static int
		turnStep=GameCanvas2.toFixed(3);
	private static final int
		turnCap=GameCanvas2.toFixed(turnAngle);
	public static int
		baseSpeed,
		altSpeed;
	private static int
		scale;
	/**
	 * Parallel per-slot arrays where entry i of each describes the same bullet. xs, ys, angles,
	 * dxs and dys are fixed point, states counts ticks since spawn, and hitTicks is the age at
	 * which an enemy bullet is next hit-tested.
	 */
	private static int[]
		damages,
		speeds,
		lifetimes,
		colors,
		angles,
		states,
		dxs,
		dys,
		types,
		xs,
		ys,
		sizes,
		hitTicks;
	private static boolean[]
		isPlayer;
	public static int
		count;
	/**
	 * One-element array so count can go through the same int-array save and load routines as the
	 * pool.
	 */
	private static int[]
		savedCount=new int[1];
	private static boolean
		initialized=false;
	/**
	 * Last slot overwritten by a ring-wrapping spawn on a full pool; it is advanced before use, so
	 * the first overwrite lands on slot 1.
	 */
	private static int
		ringIndex=0;

	/**
	 * Writes count first, passing -1 rather than a length for that key, then only the first count
	 * entries of each array under its own key.
	 */
	public static void saveState()
	{
		savedCount[0]=count;
		RecordStoreUtil.saveIntArray(savedCount,"blt",-1);
		RecordStoreUtil.saveIntArray(damages,"bdmg",count);
		RecordStoreUtil.saveIntArray(speeds,"bspd",count);
		RecordStoreUtil.saveIntArray(lifetimes,"bttl",count);
		RecordStoreUtil.saveIntArray(colors,"bclr",count);
		RecordStoreUtil.saveIntArray(angles,"bdir",count);
		RecordStoreUtil.saveIntArray(states,"bfra",count);
		RecordStoreUtil.saveIntArray(dxs,"bsx",count);
		RecordStoreUtil.saveIntArray(dys,"bsy",count);
		RecordStoreUtil.saveIntArray(types,"btyp",count);
		RecordStoreUtil.saveIntArray(xs,"bx",count);
		RecordStoreUtil.saveIntArray(ys,"bY",count);
		RecordStoreUtil.saveIntArray(sizes,"bsize",count);
		RecordStoreUtil.saveIntArray(hitTicks,"bexp",count);
		RecordStoreUtil.saveBooleanArray(isPlayer,"bplyr",count);
	}

	/**
	 * Reads count and then each array under the keys saveState used, so init must already have
	 * allocated the arrays. Any exception, such as a missing record, drops count to 0 through
	 * reset, so a partial load leaves an empty pool.
	 */
	public static void loadState()
	{
		try
		{
			RecordStoreUtil.loadIntArray(savedCount,"blt");
			count=savedCount[0];
			RecordStoreUtil.loadIntArray(damages,"bdmg");
			RecordStoreUtil.loadIntArray(speeds,"bspd");
			RecordStoreUtil.loadIntArray(lifetimes,"bttl");
			RecordStoreUtil.loadIntArray(colors,"bclr");
			RecordStoreUtil.loadIntArray(angles,"bdir");
			RecordStoreUtil.loadIntArray(states,"bfra");
			RecordStoreUtil.loadIntArray(dxs,"bsx");
			RecordStoreUtil.loadIntArray(dys,"bsy");
			RecordStoreUtil.loadIntArray(types,"btyp");
			RecordStoreUtil.loadIntArray(xs,"bx");
			RecordStoreUtil.loadIntArray(ys,"bY");
			RecordStoreUtil.loadIntArray(sizes,"bsize");
			RecordStoreUtil.loadIntArray(hitTicks,"bexp");
			RecordStoreUtil.loadBooleanArray(isPlayer,"bplyr");
		}
		catch (Exception ex)
		{
			reset();
		}
	}

	/**
	 * Rescales motion to the fixed-point factor flx: baseSpeed, altSpeed and turnStep shrink as
	 * flx grows, and scale divides scaleDivisor by the square of flx's integer part, so flx must
	 * be nonzero with a nonzero integer part or the division throws ArithmeticException.
	 */
	public static void updateScale(int flx)
	{
		int
			mulDiv=GameCanvas2.fromFixed(flx);
		baseSpeed=GameCanvas2.toFixed(speedUnit)/flx;
		scale=(scaleDivisor)/(mulDiv*mulDiv);
		turnStep=GameCanvas2.toFixed(turnCap)/flx;
		altSpeed=GameCanvas2.toFixed(rangeUnit)/flx;
	}

	public static boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * Allocates every array at MAX_BULLETS on the first call; later calls return at once and keep
	 * the bullets already stored.
	 */
	public static void init()
	{
		if (initialized)
			return;
		damages=new int[MAX_BULLETS];
		speeds=new int[MAX_BULLETS];
		lifetimes=new int[MAX_BULLETS];
		colors=new int[MAX_BULLETS];
		angles=new int[MAX_BULLETS];
		states=new int[MAX_BULLETS];
		dxs=new int[MAX_BULLETS];
		dys=new int[MAX_BULLETS];
		isPlayer=new boolean[MAX_BULLETS];
		types=new int[MAX_BULLETS];
		xs=new int[MAX_BULLETS];
		ys=new int[MAX_BULLETS];
		sizes=new int[MAX_BULLETS];
		hitTicks=new int[MAX_BULLETS];
		count=0;
		initialized=true;
	}

	/**
	 * Deletes in constant time by copying the last live slot over the given one and shrinking
	 * count. The index must be below count; removing the last slot just copies it onto itself.
	 */
	public static void removeBullet(int bullet)
	{
		damages[bullet]=damages[count-1];
		speeds[bullet]=speeds[count-1];
		lifetimes[bullet]=lifetimes[count-1];
		colors[bullet]=colors[count-1];
		angles[bullet]=angles[count-1];
		states[bullet]=states[count-1];
		dxs[bullet]=dxs[count-1];
		dys[bullet]=dys[count-1];
		types[bullet]=types[count-1];
		xs[bullet]=xs[count-1];
		ys[bullet]=ys[count-1];
		sizes[bullet]=sizes[count-1];
		isPlayer[bullet]=isPlayer[count-1];
		hitTicks[bullet]=hitTicks[count-1];
		count--;
	}

	/**
	 * Only drops count; old array contents stay and are overwritten by later spawns.
	 */
	public static void reset()
	{
		count=0;
	}

	/**
	 * Fills a slot from the type's presets, converting position and direction to fixed point, and
	 * returns the slot, or -1 when the pool is full and ringWrap is false. A type with no case
	 * keeps the color, damage, speed, size and velocity left in the slot by an earlier bullet.
	 */
	public static int spawnBullet(int type,int x,int y,int direction,int lifetime,boolean ringWrap,boolean isPlayer,int hitTime)
	{
		int
			i;
		if (!ringWrap&&count>=MAX_BULLETS)
			return -1;
		i=count;
		// Overwriting happens only when the pool is exactly full; for example, with ringIndex 191
		// the next overwrite goes to slot 0 and count stays 192.
		if (ringWrap&&count==MAX_BULLETS)
			ringIndex=i=(ringIndex+1)%MAX_BULLETS;
		else
			count++;
		hitTicks[i]=hitTime;
		xs[i]=GameCanvas2.toFixed(x);
		ys[i]=GameCanvas2.toFixed(y);
		types[i]=type;
		angles[i]=GameCanvas2.toFixed(direction);
		states[i]=0;
		lifetimes[i]=lifetime;
		Bullets.isPlayer[i]=isPlayer;
		switch (type)
		{
			case -1: //free
				lifetimes[i]=-2;
				states[i]=-1;
				break;
			case 0: //laser
				colors[i]=0x00FFFF00;
				damages[i]=5;
				speeds[i]=baseSpeed;
				sizes[i]=5;
				computeVelocity(i);
				break;
			case 1: //railgun
				colors[i]=0x00FFFFFF;
				damages[i]=2;
				speeds[i]=baseSpeed*10;
				sizes[i]=56;
				computeVelocity(i);
				break;
			case 2: //purple rocket
				colors[i]=0x00BB00FF;
				damages[i]=5;
				speeds[i]=baseSpeed*2;
				sizes[i]=8;
				// Rockets start at half their speed cap, and updateHoming then accelerates them up
				// to speeds[i].
				setVelocity(speeds[i]/2,i);
				break;
			case 4: //arrow
				colors[i]=0x00FFFF00;
				damages[i]=5;
				speeds[i]=altSpeed;
				sizes[i]=8;
				computeVelocity(i);
				break;
			case 5: //rocket
				colors[i]=0x00FF0000;
				damages[i]=500;
				speeds[i]=baseSpeed*7/4;
				sizes[i]=16;
				setVelocity(speeds[i]/2,i);
				break;
		}
		return i;
	}

	/**
	 * Spawns a caller-configured beam (-2) or a timed marker (3) under the same full-pool and ring
	 * rules as spawnBullet. A beam stores x and y as given, without the toFixed conversion
	 * spawnBullet applies. A timed marker ignores x, y and direction and sits at Tank.targetX and
	 * Tank.targetY. hitTicks is set 5 ticks past lifetime.
	 */
	public static int spawnSpecial(int type,int x,int y,int direction,int lifetime,int color,int damage,int speed,int size,boolean ringWrap,boolean isPlayer)
	{
		int
			i;
		if ((!ringWrap)&&count>=MAX_BULLETS)
			return -1;
		i=count;
		if (ringWrap&&count==MAX_BULLETS)
			ringIndex=i=(ringIndex+1)%MAX_BULLETS;
		else
			count++;
		Bullets.isPlayer[i]=isPlayer;
		types[i]=type;
		hitTicks[i]=lifetime+5;
		switch (type)
		{
			case -2: //beam
				xs[i]=x;
				ys[i]=y;
				angles[i]=GameCanvas2.toFixed(direction);
				states[i]=0;
				lifetimes[i]=lifetime;
				colors[i]=color;
				damages[i]=damage;
				speeds[i]=speed;
				sizes[i]=size;
				computeVelocity(i);
				break;
			case 3: //timed
				colors[i]=0x00FFFFFF;
				xs[i]=Tank.targetX;
				ys[i]=Tank.targetY;
				sizes[i]=2;
				states[i]=0;
				lifetimes[i]=lifetime;
				damages[i]=damage;
				break;
		}
		return i;
	}

	/**
	 * Per-tick step along the heading at the slot's speed: the table sine and cosine are
	 * multiplied by speeds[i] and scaled back with fromFixed.
	 */
	private static void computeVelocity(int i)
	{
		dys[i]=GameCanvas2.fromFixed(Sine.sinScaled(angles[i])*speeds[i]);
		dxs[i]=GameCanvas2.fromFixed(Sine.cosScaled(angles[i])*speeds[i]);
	}

	/**
	 * Same as computeVelocity but with an explicit magnitude instead of speeds[i].
	 */
	private static void setVelocity(int flx,int i)
	{
		dys[i]=GameCanvas2.fromFixed(Sine.sinScaled(angles[i])*flx);
		dxs[i]=GameCanvas2.fromFixed(Sine.cosScaled(angles[i])*flx);
	}

	public static int getType(int i)
	{
		return types[i];
	}

	public static int getX(int i)
	{
		return GameCanvas2.fromFixed(xs[i]);
	}

	public static int getY(int i)
	{
		return GameCanvas2.fromFixed(ys[i]);
	}

	public static int getSize(int i)
	{
		return sizes[i];
	}

	/**
	 * True on the tick whose age equals lifetime, the last tick before the expiry checks (age
	 * greater than lifetime) remove the bullet; a free bullet never counts.
	 */
	private static boolean isAtTarget(int i)
	{
		if (types[i]==-1)
			return false;
		return states[i]==lifetimes[i];
	}

	/**
	 * Ages and steps every bullet once per tick. Walking from the top slot down keeps swap-removal
	 * correct: the bullet moved into a freed slot comes from a higher index already handled this
	 * tick, so none is skipped or stepped twice.
	 */
	public static void updateAll(int blinkTimer,GameCanvas2 canvas)
	{
		int
			type;
		boolean
			dumped;
		int
			bullet,
			i,
			x,
			y;
		dumped=false;
		i=0;
		x=0;
		y=0;
		for (bullet=count-1; bullet>=0; bullet--)
		{
			// states is the age in ticks, and each type's update compares it with lifetimes to
			// decide expiry.
			states[bullet]++;
			type=types[bullet];
			switch (type)
			{
				case -2:
				case 0:
				case 4:
					dumped=updateBeam(bullet);
					break;
				case 1:
					dumped=updateStraight(bullet);
					break;
				case 2:
				case 5:
					dumped=updateHoming(bullet);
					break;
				case 3:
					dumped=updateTimed(bullet);
					break;
			}
			// A removed bullet's slot now holds an already-processed bullet, so the rest of this
			// tick is skipped for it.
			if (dumped)
				continue;
			if (!isPlayer[bullet])
			{
				// From tick hitTicks onward, an enemy bullet is hit-tested every tick. A hit
				// removes it while ammo remains, except the railgun, which stays until its
				// lifetime ends.
				if (hitTicks[bullet]<=states[bullet])
					if (GameCanvas2.tank.hitTest(bullet))
					{
						Tank.takeDamage(bullet);
						if (Tank.getAmmo()>0&&types[bullet]!=1)
							removeBullet(bullet);
					}
					else if (hitTicks[bullet]==states[bullet])
					{
						// On the exact check tick with no hit, the hit time is looked up and
						// the next check is pushed i ticks later. Once that passes the lifetime,
						// the bullet bursts.
						x=GameCanvas2.fromFixed(xs[bullet]);
						y=GameCanvas2.fromFixed(ys[bullet]);
						i=GameCanvas2.lookupHitTime(types[bullet],x,y,GameCanvas2.fromFixed(angles[bullet]),lifetimes[bullet]);
						hitTicks[bullet]=states[bullet]+i;
						if (hitTicks[bullet]>lifetimes[bullet])
						{
							removeBullet(bullet);
							EffectPool.spawn((byte)34,x,y,0);
						}
					}
			}
			else if (isPlayer[bullet])
				if (isAtTarget(bullet))
					TileMap.updateNearby(bullet,blinkTimer,canvas);
		}
	}

	/**
	 * Steers rocket types toward the tank's screen position: it turns by at most turnStep,
	 * accelerates by scale along the new heading, caps the speed at speeds[i], moves, and leaves a
	 * trail effect. On expiry the bullet bursts, and a type 5 rocket also sets the art timer and
	 * position when that timer is below 0.
	 */
	private static boolean updateHoming(int i)
	{
		int
			dy,
			targetAngle,
			ang;
		int
			m;
		int
			dx,
			targetX,
			targetY;
		if (states[i]>lifetimes[i])
		{
			EffectPool.spawn((byte)34,getX(i),getY(i),0);
			if (types[i]==5&&GameCanvas2.artTimer<0)
			{
				GameCanvas2.artTimer=2;
				GameCanvas2.artX=getX(i);
				GameCanvas2.artY=getY(i);
			}
			removeBullet(i);
			return true;
		}
		targetX=GameCanvas2.toFixed(Tank.getScreenX());
		targetY=GameCanvas2.toFixed(Tank.getScreenY());
		targetAngle=MathUtil.angleOf(targetX-xs[i],targetY-ys[i]);
		// The heading error is wrapped into -180..180 so the turn goes the short way. For example,
		// a target at 350° and a heading of 10° give 340°, which wraps to -20°, so the turn is
		// -min(turnStep, 20°).
		if ((dy=(targetAngle-angles[i]))!=0)
		{
			if (dy>GameCanvas2.toFixed(180))
				dy-=GameCanvas2.toFixed(360);
			else if (dy<-GameCanvas2.toFixed(180))
				dy=GameCanvas2.toFixed(360)+dy;
			m=Math.min(turnStep,Math.abs(dy));
			if (dy<0)
				m=-m;
			angles[i]+=m;
			// Keeps the heading in 0 up to but not including 360 after the turn.
			angles[i]=angles[i]%GameCanvas2.toFixed(360);
			if (angles[i]<0)
				angles[i]+=GameCanvas2.toFixed(360);
			if (angles[i]==GameCanvas2.toFixed(360))
				angles[i]=0;
		}
		dxs[i]+=GameCanvas2.fromFixed(Sine.cosScaled(angles[i])*scale);
		dys[i]+=GameCanvas2.fromFixed(Sine.sinScaled(angles[i])*scale);
		ang=MathUtil.angleOf(dxs[i],dys[i]);
		// An over-cap velocity is rebuilt at the cap length along its own direction, which can
		// differ from the heading.
		m=MathUtil.distance(dxs[i],dys[i]);
		if (m>speeds[i])
		{
			dys[i]=GameCanvas2.fromFixed(Sine.sinScaled(ang)*speeds[i]);
			dxs[i]=GameCanvas2.fromFixed(Sine.cosScaled(ang)*speeds[i]);
		}
		xs[i]+=dxs[i];
		ys[i]+=dys[i];
		// The trail point sits sizes[i] behind the bullet, opposite its heading, and is spawned
		// only while GameCanvas2.stepFrame is set.
		ang=(angles[i]+GameCanvas2.toFixed(180))%GameCanvas2.toFixed(360);
		dx=(GameCanvas2.fromFixed(Sine.cosScaled(ang)*(sizes[i]/1)+xs[i]));
		dy=GameCanvas2.fromFixed(Sine.sinScaled(ang)*(sizes[i]/1)+ys[i]);
		if (GameCanvas2.stepFrame)
			EffectPool.spawn((byte)34,dx,dy,0);
		return false;
	}

	/**
	 * A railgun bolt never moves; it only lives until its age passes lifetime.
	 */
	private static boolean updateStraight(int i)
	{
		if (states[i]>lifetimes[i])
		{
			removeBullet(i);
			return true;
		}
		return false;
	}

	/**
	 * A timed marker stays put and spawns an effect on every live tick.
	 */
	private static boolean updateTimed(int i)
	{
		if (states[i]>lifetimes[i])
		{
			removeBullet(i);
			return true;
		}
		EffectPool.spawn((byte)34,getX(i),getY(i),0);
		return false;
	}

	/**
	 * Lasers, arrows and beams advance by a fixed velocity. On expiry only on-screen bullets other
	 * than arrows leave a burst.
	 */
	private static boolean updateBeam(int i)
	{
		if (states[i]>lifetimes[i])
		{
			if (types[i]!=4&&((!(xs[i]>GameCanvas2.viewRightFp||xs[i]<GameCanvas2.viewLeftFp||ys[i]>GameCanvas2.viewBottomFp||ys[i]<GameCanvas2.viewTopFp))))
				EffectPool.spawn((byte)34,getX(i),getY(i),0);
			removeBullet(i);
			return true;
		}
		xs[i]+=dxs[i];
		ys[i]+=dys[i];
		return false;
	}

	/**
	 * Draws from the top slot down, by type. Only lasers inside the view and types with no case
	 * reach drawCheckerCell, and free bullets draw nothing.
	 */
	public static void draw(Graphics g,int blinkTimer)
	{
		int
			type;
		int
			bullet;
		for (bullet=count-1; bullet>=0; bullet--)
		{
			type=types[bullet];
			switch (type)
			{
				case -2:
					// Dot size is Tank.power minus Tank.baseSpeed in whole units, divided by 6,
					// plus 1.
					GameRenderer.drawRedDot(g,getX(bullet),getY(bullet),(GameCanvas2.fromFixed(Tank.power-Tank.baseSpeed))/6+1);
					continue;
				case -1:
					continue;
				case 0:
					if (!(xs[bullet]>GameCanvas2.viewRightFp||xs[bullet]<GameCanvas2.viewLeftFp||ys[bullet]>GameCanvas2.viewBottomFp||ys[bullet]<GameCanvas2.viewTopFp))
						break;
					continue;
				case 1:
					GameRenderer.drawArrowHead(g,getX(bullet),getY(bullet),sizes[bullet],GameCanvas2.fromFixed(angles[bullet]));
					continue;
				case 2:
					GameRenderer.drawSpinner(g,getX(bullet),getY(bullet),sizes[bullet],colors[bullet],GameCanvas2.fromFixed(angles[bullet]),0,false);
					continue;
				case 3:
					GameRenderer.drawPaletteLine(g,GameCanvas2.fromFixed(xs[bullet]),GameCanvas2.fromFixed(ys[bullet]),Tank.getScreenX(),Tank.getScreenY());
					continue;
				case 4:
					GameRenderer.drawTile(g,getX(bullet),getY(bullet),states[bullet]);
					continue;
				case 5:
					// Type 5 passes its remaining ticks, lifetime minus age, to the spinner.
					GameRenderer.drawSpinner(g,getX(bullet),getY(bullet),sizes[bullet],colors[bullet],GameCanvas2.fromFixed(angles[bullet]),lifetimes[bullet]-states[bullet],true);
					continue;
			}
			GameRenderer.drawCheckerCell(g,blinkTimer,getX(bullet),getY(bullet),sizes[bullet],colors[bullet]);
		}
	}

	/**
	 * Box test of point (x, y) against a bullet. A railgun box depends on its exact heading: 90
	 * and 270 give vertical boxes, 0 extends right, and any other heading extends left.
	 */
	public static boolean collides(int x,int y,int bullet)
	{
		int
			type;
		int
			w,
			h,
			x2,
			y2;
		type=types[bullet];
		w=0;
		h=0;
		x2=0;
		y2=0;
		// Square types use a box centred on the bullet; for example, size 5 gives x2 = cx-3 and a
		// right edge of cx-3+4+2 = cx+3, so x from cx-3 to cx+3 hits.
		switch (type)
		{
			case 0:
			case 5:
			case 2:
			case -2:
			case 4:
				w=sizes[bullet];
				h=sizes[bullet];
				x2=getX(bullet)-(w/2)-1;
				y2=getY(bullet)-(h/2)-1;
				break;
			case 1:
				if (angles[bullet]!=GameCanvas2.toFixed(90)&&angles[bullet]!=GameCanvas2.toFixed(270))
				{
					w=sizes[bullet];
					h=10;
					if (angles[bullet]==0)
					{
						x2=getX(bullet)-1;
						y2=getY(bullet)-(h/2)-1;
					}
					else
					{
						x2=getX(bullet)-w-2;
						y2=getY(bullet)-(h/2)-1;
					}
				}
				else
				{
					w=10;
					h=sizes[bullet];
					if (angles[bullet]==GameCanvas2.toFixed(90))
					{
						x2=getX(bullet)-(w/2)-1;
						y2=getY(bullet)-1;
					}
					else
					{
						x2=getX(bullet)-(w/2)-1;
						y2=getY(bullet)-h-2;
					}
				}
				break;
			// With w and h of 1, the +2 margin below makes the marker's box span x..x+2 and
			// y..y+2.
			case 3:
				w=1;
				h=1;
				x2=getX(bullet);
				y2=getY(bullet);
				break;
		}
		if (x2>x)
			return false;
		if (y2>y)
			return false;
		// (w/2)*2 rounds an odd width down to even before the 2-pixel margin is added.
		if (x2+(w/2)*2+2<x)
			return false;
		if (y2+(h/2)*2+2<y)
			return false;
		return true;
	}

	public static int getDamage(int bullet)
	{
		return damages[bullet];
	}
}
