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
	public static final byte DIR_LEFT = 1;
	protected final byte sideB = 1;
	
	public static final byte PHASE_HURT = 4;
	
	public static final byte HP_HEALTH = 0;
	public static final byte HP_MAGIC = 1;
	public static final byte HP_ATTACK = 2;
	public static final byte HP_DEFENSE = 3;
	
	protected LevelScene context;
	
	protected int attacker;
	
	protected int[] hp;

	protected int[] maxHp;

	protected int[] baseMaxHp;
	
	protected int[] baseHp;
	
	protected Creature() {
		
	}
	
	protected Creature(LevelScene context, Sprite actor) {
		this.context = context;
		this.actor = actor;
		this.facing = 0;
		this.attacking = false;
		this.hurt = false;
		// hp is indexed by the HP_* constants 0..3, but maxHp has only two slots, so calcBarWidth
		// needs index 0 or 1.
		this.hp = new int[4];
		this.maxHp = new int[2];
		this.baseMaxHp = new int[2];
		this.baseHp = new int[4];
	}
	
	/**
	 * Sets attacking, which EnemyBehavior.updateFrame turns into phase 3 on its next tick. which 0
	 * gives dir DIR_LEFT and facing 1; any other value gives dir 2 and facing 0.
	 */
	protected void takeHit(int which, int from, int power) {
		this.attacking = true;
		if (which == 0) {
			this.dir = DIR_LEFT;
			this.facing = 1;
		} else {
			this.dir = 2;
			this.facing = 0;
		}
		this.attacker = from;
		applyDamage(power);
	}

	protected void applyDamage (int power){
		// Defense is subtracted before doubling, then MM.randomRange(0,5) is added; for example,
		// power 20 against defense 15 gives 10 plus the random term. Results of 0 or less become
		// 1, so every hit costs health. hp[HP_HEALTH] is not floored, so it can go negative, and
		// callers test for <= 0.
		int damage =(power - getDefense()) * 2 + MM.randomRange(0,5);
		if(damage <= 0) damage = 1;
		this.hp[HP_HEALTH] -= damage;
	}

	// 主角状态在 7 到 12 之间时防御值清零
    protected int getDefense(){
    	// The zero is written back into hp[HP_DEFENSE], so defense stays 0 after the hero status
    	// leaves 7..12.
    	if(this.context.getHeroStatus() >= 7 && this.context.getHeroStatus() <= 12 ){
    		this.hp[HP_DEFENSE] = 0;
    	}else{
    		this.hp[HP_DEFENSE] = this.hp[HP_DEFENSE] ;
    	}
    	return this.hp[HP_DEFENSE];
    }

	/**
	 * Uses the same direction mapping as takeHit, but sets hurt, which updateFrame turns into
	 * phase 4; attacker is left unchanged.
	 */
	protected void knockBack(int which, int power) {
		this.hurt = true;
		if (which == 0) {
			this.dir = DIR_LEFT;
			this.facing = 1;
		} else {
			this.dir = 2;
			this.facing = 0;
		}
        applyDamage(power);
	}
	
	protected void notifyListener(int kind, int power, boolean dealsHits) {
		int acX=0, acY=0;
		// Kind 3 starts 2 px below the actor. Other kinds start 15 px ahead in the facing
		// direction.
		if(kind == 3){
			acX = this.actor.position.x;
			acY = this.actor.position.y + 2;	
		}else{
		    acX = this.facing == 0 ? this.actor.position.x + 15:this.actor.position.x - 15;
	        acY = this.actor.position.y ;
		}
		
		// Without a listener, the computed start point is discarded.
		if (this.listener != null) {
			this.listener.startAction(kind,acX, acY, this.facing, power, dealsHits);
		}
	}
	
	
	protected int calcBarWidth(int index, int width) {
		return GameCanvas.safeScale(this.hp[index], this.maxHp[index], width);
	}
	
	/**
	 * @param range
	 * @return
	 */
	protected abstract Rect getAttackBox(int range);

}
