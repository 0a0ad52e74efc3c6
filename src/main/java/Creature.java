/**
 * 可战斗实体的基类
 */
public abstract class Creature {

	protected Sprite actor;
	protected CombatAction listener;
	
	protected byte phase;
	protected int phaseStep;
	protected int dir;

	protected int unitKind;

	protected boolean paused;
	protected boolean active;
	protected boolean attacking;
	protected boolean hurt;

	protected byte facing;

	protected final byte sideA = 0;
	public static final byte S = 1;
	protected final byte sideB = 1;
	
	public static final byte SHIPING = 4;
	
	public static final byte HP_LEVEL = 0;
	public static final byte HP_POTION = 1;
	public static final byte HP_EXPERIENCE = 2;
	public static final byte HP_DEFENSE = 3;
	
	protected LevelScene context;
	
	protected int attacker;
	
	protected int[] hp;

	protected int[] maxHp;

	protected int[] extraStats;
	
	protected int[] cooldowns;
	
	protected Creature() {
		
	}
	
	protected Creature(LevelScene context, Sprite frame) {
		this.context = context;
		this.actor = frame;
		this.facing = 0;
		this.attacking = false;
		this.hurt = false;
		// hp is indexed by the HP_* constants 0..3, but maxHp has only two slots, so calcHit needs
		// index 0 or 1.
		this.hp = new int[4];
		this.maxHp = new int[2];
		this.extraStats = new int[2];
		this.cooldowns = new int[4];
	}
	
	protected void takeHit(int which, int from, int power) {
		// attacking marks a received hit. Subclasses turn it into their hit reaction.
		this.attacking = true;
		if (which == 0) {
			this.dir = S;
			this.facing = 1;
		} else {
			this.dir = 2;
			this.facing = 0;
		}
		this.attacker = from;
		applyDamage(power);
	}

	protected void applyDamage (int power){
		// For example, power 20 against defense 8 gives 24 plus the random roll. The result is
		// never below 1.
		int hurt =(power - getDefense()) * 2 + MM.randomRange(0,5);
		if(hurt <= 0) hurt = 1;
		this.hp[HP_LEVEL] -= hurt;
	}

	// 主角状态在 7 到 12 之间时防御值清零
    protected int getDefense(){
    	// The stored defense itself is zeroed, not just the value used for this hit.
    	if(this.context.getHeroStatus() >= 7 && this.context.getHeroStatus() <= 12 ){
    		this.hp[HP_DEFENSE] = 0;
    	}else{
    		this.hp[HP_DEFENSE] = this.hp[HP_DEFENSE] ;
    	}
    	return this.hp[HP_DEFENSE];
    }

	protected void knockBack(int which, int power) {
		this.hurt = true;
		if (which == 0) {
			this.dir = S;
			this.facing = 1;
		} else {
			this.dir = 2;
			this.facing = 0;
		}
        applyDamage(power);
	}
	
	protected void notifyListener(int order, int dim, boolean up) {
		int acX=0, acY=0;
		// Order 3 starts 2 px below the actor. Other orders start 15 px ahead in the facing
		// direction.
		if(order == 3){
			acX = this.actor.position.x;
			acY = this.actor.position.y + 2;	
		}else{
		    acX = this.facing == 0 ? this.actor.position.x + 15:this.actor.position.x - 15;
	        acY = this.actor.position.y ;
		}
		
		if (this.listener != null) {
			this.listener.startAction(order,acX, acY, this.facing, dim, up);
		}
	}
	
	
	protected int calcHit(int current, int max) {
		return GameCanvas.safeScale(this.hp[current], this.maxHp[current], max);
	}
	
	/**
	 * @param dim
	 * @return
	 */
	protected abstract Rect getAttackBox(int dim);

}
