import java.util.Random;

/**
 * The rules and data of a match: the random source, the ball table, the deals of rounds 1 and 2,
 * the opponents' claims, statements and votes. Characters 0 to 2 are the opponents and 3 is the
 * player. A ball id is a cash ball (0 to 29, an index into ballValues) or -2 for a killer; -1, an
 * empty place, never appears in a deal or a claim.
 */
final class GameData {
    private static final byte KILLER = -2;
    private static final int CASH_BALLS = 30;
    /** What a killer, admitted or suspected, counts as when an opponent weighs a player up. */
    private static final int KILLER_COST = 30000;
    private static final byte[] HIDDEN_1 = {0, 3};
    private static final byte[] HIDDEN_2 = {0, 3, 4};

    /**
     * Dollar value of each cash ball id, highest first. All are below 1,000,000, so formatMoney's
     * single comma is enough.
     */
    static int[] ballValues = {75000, 60000, 50000, 40000, 35000, 30000, 25000, 20000, 15000, 12500,
            10000, 7500, 5000, 4000, 3000, 2500, 2000, 1500, 1000, 750,
            500, 400, 300, 250, 200, 150, 100, 75, 50, 10};
    /**
     * The 30 cash balls of the claim picker in list order, two per row, the top ball first. The
     * same ids are dealt, so the picker can bar the balls already in sight.
     */
    static int[] ballIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
            15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29};
    /** The opponents in the order they speak and are listed; a new order each match. */
    static byte[] slotOrder = {0, 1, 2};
    /** Round 1's four votes in reveal order: the character each vote names. */
    static int[] roundOneVotes = new int[4];
    /** Round 2's three votes in reveal order. */
    static int[] roundTwoVotes = new int[3];
    /** Cleared by state 11's exit, which no transition reaches; nothing reads it. */
    static int comboCount;
    /** Players still in the match: 4 after the deal, one fewer after each vote. */
    static int playersLeft;

    private static Random generator = new Random();
    private static int round = 1;
    /** The balls of the next deal, shuffled. */
    private static byte[] pool = new byte[20];
    private static int poolSize;
    /** Cash balls that have come into play this match. */
    private static boolean[] used = new boolean[CASH_BALLS];
    /** Cash balls of players voted off: out of play, so nobody can hold them. */
    private static boolean[] binned = new boolean[CASH_BALLS];
    /** Players seen lying in round 1. */
    private static boolean[] caught = new boolean[4];
    /** Opponents that have made their claims this round. */
    private static boolean[] spoke = new boolean[4];
    /** Per opponent, 25 to 79: the lower, the readier it is to lie. */
    private static int[] honesty = new int[3];
    /** Per opponent, 10 to 49: the percentage it takes off the claims of others. */
    private static int[] doubt = new int[3];
    /** Per opponent, the character it votes for, or -1 before prepareVotes. */
    private static int[] aiVote = {-1, -1, -1};
    private static int[] scratch = new int[CASH_BALLS];

    /** Returns a random int in [0, n), or 0 when n is not positive. */
    static int random(int n) {
        if (n <= 0) {
            return 0;
        }
        return generator.nextInt(n);
    }

    /** A coin flip; it is the Split or Steal opponent's choice, true meaning split. */
    static boolean randomBoolean() {
        return generator.nextInt(2) == 0;
    }

    /** Sets the round: 1 deals four balls to each player, 2 five. */
    static void startRound(int level) {
        round = level;
    }

    /** Moves on to the next round. */
    static void advanceRound() {
        round++;
    }

    /** Clears the votes and the reels of the round. */
    static void resetRound() {
        resetTurn();
        for (int i = 0; i < roundOneVotes.length; i++) {
            roundOneVotes[i] = 0;
        }
        for (int i = 0; i < roundTwoVotes.length; i++) {
            roundTwoVotes[i] = 0;
        }
    }

    /** Clears the opponents' votes; claims and balls stay as they are. */
    static void resetTurn() {
        for (int i = 0; i < 3; i++) {
            aiVote[i] = -1;
        }
    }

    /** Builds round 1's pool: 12 of the 30 cash balls at random and 4 killers, shuffled. */
    static void shuffleBalls() {
        for (int id = 0; id < CASH_BALLS; id++) {
            used[id] = false;
            binned[id] = false;
        }
        poolSize = 0;
        // 12 cash balls and 4 killers make 16, four for each of the four players.
        addCash(12);
        for (int k = 0; k < 4; k++) {
            pool[poolSize++] = KILLER;
        }
        shufflePool();
    }

    /** Deals round 1: four balls from the pool to each of the four players, claims set to the truth. */
    static void dealRoundOne() {
        SpriteFrame[] players = GameCanvas.characters;
        if (players == null) {
            return;
        }
        int next = 0;
        for (int p = 0; p < 4; p++) {
            SpriteFrame player = players[p];
            for (int k = 0; k < 4; k++) {
                // Killers fill any places left once the pool runs out.
                player.roundOneBalls[k] = next < poolSize ? pool[next++] : KILLER;
            }
            // Claims start as the truth.
            System.arraycopy(player.roundOneBalls, 0, player.roundOneClaims, 0, player.roundOneBalls.length);
            // Round 2's places hold no cash until that deal.
            for (int k = 0; k < 5; k++) {
                player.roundTwoBalls[k] = KILLER;
                player.roundTwoClaims[k] = KILLER;
            }
        }
    }

    /**
     * Builds round 2's pool: the round-1 balls of the players still in, one new cash ball for each
     * of them but one, and a killer, shuffled. The balls of the player voted off are binned, and
     * round 1's lies that were shown up are remembered.
     */
    static void resetBalls() {
        SpriteFrame[] players = GameCanvas.characters;
        if (players == null) {
            return;
        }
        poolSize = 0;
        int left = 0;
        for (int p = 0; p < 4; p++) {
            byte[] balls = players[p].roundOneBalls;
            for (int k = 0; k < 4; k++) {
                // A player who is out puts no balls in the pool; his cash balls are binned, and
                // killers, having negative ids, are skipped.
                if (players[p].inPlay) {
                    pool[poolSize++] = balls[k];
                } else if (balls[k] >= 0) {
                    binned[balls[k]] = true;
                }
            }
            if (players[p].inPlay) {
                left++;
            }
        }
        markLiars(players);
        if (left > 0) {
            // One new cash ball per player still in, but one, plus a killer. With 3 left: 12
            // round-1 balls + 2 + 1 = 15 = 3 x 5. With 4: 16 + 3 + 1 = 20, the pool's size.
            addCash(left - 1);
            pool[poolSize++] = KILLER;
        }
        shufflePool();
    }

    /**
     * Clears the table and deals round 2: five balls from the pool to each player still in, claims
     * set to the truth. A player who is out holds no cash.
     */
    static void dealRoundTwo() {
        SpriteFrame[] players = GameCanvas.characters;
        if (players == null) {
            return;
        }
        int next = 0;
        playersLeft = 0;
        for (int p = 0; p < 4; p++) {
            SpriteFrame player = players[p];
            player.hasLied = false;
            if (player.inPlay) {
                playersLeft++;
            }
            for (int k = 0; k < 5; k++) {
                // Only players still in draw from the pool; the places of a player who is out hold
                // killers.
                player.roundTwoBalls[k] = player.inPlay && next < poolSize ? pool[next++] : KILLER;
            }
            System.arraycopy(player.roundTwoBalls, 0, player.roundTwoClaims, 0, player.roundTwoBalls.length);
        }
    }

    /**
     * Brings all four players back in, seats the opponents in a new order and gives each a temper:
     * how readily it lies and how much it doubts the others.
     */
    static void resetPlayers() {
        SpriteFrame[] players = GameCanvas.characters;
        if (players != null) {
            for (int p = 0; p < 4; p++) {
                players[p].inPlay = true;
                players[p].hasLied = false;
            }
        }
        for (int i = 0; i < 3; i++) {
            slotOrder[i] = (byte) i;
            // random(55) gives 25..79, and random(40) gives 10..49.
            honesty[i] = 25 + random(55);
            doubt[i] = 10 + random(40);
        }
        for (int i = 2; i > 0; i--) {
            int j = random(i + 1);
            byte seat = slotOrder[i];
            slotOrder[i] = slotOrder[j];
            slotOrder[j] = seat;
        }
        playersLeft = 4;
    }

    /** Clears the match's money and memory: the jackpot and who was caught lying. */
    static void resetScores() {
        GameCanvas.jackpotTotal = 0;
        for (int p = 0; p < 4; p++) {
            caught[p] = false;
        }
    }

    /**
     * Starts the claims of a round: every player's claims are set to his real balls and the lie
     * marks cleared, so a player who does not speak claims the truth.
     */
    static void prepareTurn() {
        SpriteFrame[] players = GameCanvas.characters;
        if (players == null) {
            return;
        }
        for (int p = 0; p < 4; p++) {
            byte[] balls = balls(players[p], round);
            System.arraycopy(balls, 0, claims(players[p], round), 0, balls.length);
            players[p].hasLied = false;
            spoke[p] = false;
        }
    }

    /** Round 1: opponent GameCanvas.actorIndex claims its hidden balls 0 and 3, truth or lie. */
    static void claimRoundOne() {
        roll(1, HIDDEN_1);
    }

    /** Round 2: opponent GameCanvas.actorIndex claims its hidden balls 0, 3 and 4, truth or lie. */
    static void claimRoundTwo() {
        roll(2, HIDDEN_2);
    }

    /**
     * Each hidden ball is claimed truly or lied about. A killer is hidden most often, a small ball
     * sometimes passed off as a bigger one, a big ball seldom. A lie names a cash ball the opponent
     * cannot see anywhere, so it is not shown up at once; hasLied marks an opponent that lied.
     */
    private static void roll(int r, byte[] hidden) {
        SpriteFrame[] players = GameCanvas.characters;
        int p = GameCanvas.actorIndex;
        if (players == null || p < 0 || p > 2) {
            return;
        }
        byte[] balls = balls(players[p], r);
        byte[] claims = claims(players[p], r);
        System.arraycopy(balls, 0, claims, 0, balls.length);
        // honesty 25..79 gives boldness 21..75.
        int boldness = 100 - honesty[p];
        boolean lied = false;
        for (int h = 0; h < hidden.length; h++) {
            int ball = balls[hidden[h]];
            int chance;
            int floor;
            if (ball == KILLER) {
                // Chance 31..85% for a killer; floor 999 makes the lie worth at least 1000.
                chance = boldness + 10;
                floor = 999;
            } else {
                floor = ballValues[ball];
                // With boldness 40, a ball under 2000 is lied about 20% of the time, a bigger one
                // 5%.
                chance = floor < 2000 ? boldness / 2 : boldness / 8;
            }
            if (random(100) < chance) {
                // Cap grows with boldness: boldness 40 allows lies up to 40000 on the first pass.
                int lie = pickLie(players, r, p, floor, 20000 + boldness * 500);
                if (lie >= 0) {
                    claims[hidden[h]] = (byte) lie;
                    lied = true;
                }
            }
        }
        players[p].hasLied = lied;
        spoke[p] = true;
    }

    /**
     * A cash ball worth more than floor, up to cap if one is left there, that is out of sight of
     * opponent p; -1 if there is none.
     */
    private static int pickLie(SpriteFrame[] players, int r, int p, int floor, int cap) {
        int count = 0;
        // The first pass keeps to the cap. The second runs only if the first found nothing, and
        // drops the cap.
        for (int pass = 0; pass < 2 && count == 0; pass++) {
            for (int id = 0; id < CASH_BALLS; id++) {
                int value = ballValues[id];
                if (value > floor && (pass == 1 || value <= cap) && !inSight(players, r, p, id)) {
                    scratch[count++] = id;
                }
            }
        }
        return count == 0 ? -1 : scratch[random(count)];
    }

    /**
     * True when p can see ball id: binned, among its own balls or claims, in a front row, or
     * already claimed by an opponent who has spoken.
     */
    private static boolean inSight(SpriteFrame[] players, int r, int p, int id) {
        // Own claims include lies already made in this roll, so two hidden balls never get the
        // same lie.
        if (binned[id] || holds(balls(players[p], r), id, false) || holds(claims(players[p], r), id, false)) {
            return true;
        }
        for (int q = 0; q < 4; q++) {
            if (q != p && players[q].inPlay) {
                // Another player's front row is always visible, but his claims count only once he
                // has spoken.
                if (holds(balls(players[q], r), id, true) || spoke[q] && holds(claims(players[q], r), id, false)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Works out the opponents' votes before the player votes: each votes off the other player who
     * seems to bring the least money.
     */
    static void prepareVotes() {
        castVotes(round);
    }

    private static void castVotes(int r) {
        SpriteFrame[] players = GameCanvas.characters;
        for (int i = 0; i < 3; i++) {
            aiVote[i] = -1;
            if (players == null || !players[i].inPlay) {
                continue;
            }
            int lowest = 0;
            for (int q = 0; q < 4; q++) {
                if (q != i && players[q].inPlay) {
                    // Noise of up to 8000 keeps near totals from always picking the same player.
                    int seen = worth(players, r, i, q) + random(8000);
                    if (aiVote[i] < 0 || seen < lowest) {
                        aiVote[i] = q;
                        lowest = seen;
                    }
                }
            }
        }
    }

    /**
     * Counts the votes of the opponents still in and the player's vote (GameCanvas.actorIndex),
     * fills roundOneVotes (mode 1) or roundTwoVotes with them in a random reveal order and returns the
     * player voted off. A tie goes against the one who publicly shows the least money.
     */
    static int countVotes(int mode) {
        SpriteFrame[] players = GameCanvas.characters;
        int[] order = mode == 1 ? roundOneVotes : roundTwoVotes;
        if (players == null) {
            return 0;
        }
        for (int i = 0; i < 3; i++) {
            // If any opponent still in has no vote, names itself, or names a player who is out,
            // the votes are all cast afresh.
            if (players[i].inPlay && (aiVote[i] < 0 || aiVote[i] == i || !players[aiVote[i]].inPlay)) {
                castVotes(mode);
                break;
            }
        }
        int playerVote = GameCanvas.actorIndex;
        // The vote must name an opponent still in; otherwise it goes to the first one still in by
        // seat order.
        if (playerVote < 0 || playerVote > 2 || !players[playerVote].inPlay) {
            playerVote = -1;
            for (int s = 0; s < 3 && playerVote < 0; s++) {
                if (players[slotOrder[s]].inPlay) {
                    playerVote = slotOrder[s];
                }
            }
        }
        int[] tally = new int[4];
        int[] cast = new int[4];
        int votes = 0;
        for (int s = 0; s < 3; s++) {
            int voter = slotOrder[s];
            if (players[voter].inPlay && aiVote[voter] >= 0) {
                cast[votes++] = aiVote[voter];
            }
        }
        // The player's vote counts only while the player is in play.
        if (players[3].inPlay && playerVote >= 0) {
            cast[votes++] = playerVote;
        }
        for (int v = 0; v < votes; v++) {
            tally[cast[v]]++;
        }
        int out = -1;
        int outWorth = 0;
        for (int q = 0; q < 4; q++) {
            if (!players[q].inPlay) {
                continue;
            }
            if (out < 0 || tally[q] > tally[out]) {
                out = q;
                // The random(100) added to each total decides ties between equal public worths at
                // random.
                outWorth = worth(players, mode, -1, q) + random(100);
            } else if (tally[q] == tally[out]) {
                int shown = worth(players, mode, -1, q) + random(100);
                if (shown < outWorth) {
                    out = q;
                    outWorth = shown;
                }
            }
        }
        if (out < 0) {
            out = 3;
        }
        // The votes are shuffled for the reveal; the reels beyond the votes cast show the player
        // voted off.
        for (int v = votes - 1; v > 0; v--) {
            int j = random(v + 1);
            int vote = cast[v];
            cast[v] = cast[j];
            cast[j] = vote;
        }
        for (int reel = 0; reel < order.length; reel++) {
            order[reel] = reel < votes ? cast[reel] : out;
        }
        playersLeft = 0;
        for (int q = 0; q < 4; q++) {
            if (players[q].inPlay && q != out) {
                playersLeft++;
            }
        }
        // Cleared so the next vote is worked out afresh.
        resetTurn();
        return out;
    }

    /**
     * The money player q seems to bring, as viewer (an opponent, or -1 for what everyone can see)
     * reckons it. Front balls count as they are. A claimed killer, or a claim the viewer can see is
     * false, counts as a killer. Other claims are cut by the viewer's doubt, and more for a player
     * caught lying before.
     */
    private static int worth(SpriteFrame[] players, int r, int viewer, int q) {
        byte[] balls = balls(players[q], r);
        byte[] claims = claims(players[q], r);
        // With doubt 20 and a player caught before, trust is 50, so a claimed 40000 counts as
        // 20000.
        int trust = 100 - (viewer >= 0 ? doubt[viewer] : 0) - (caught[q] ? 30 : 0);
        int total = 0;
        for (int k = 0; k < balls.length; k++) {
            // Places 1 and 2 are the front row and count by the real ball; the others count by the
            // claim.
            boolean front = k == 1 || k == 2;
            int id = front ? balls[k] : claims[k];
            // A claimed killer, or a claim shown false, costs KILLER_COST, so one such place can
            // outweigh most of the cash.
            if (id < 0 || !front && contradicted(players, r, viewer, q, id)) {
                total -= KILLER_COST;
            } else if (front) {
                total += ballValues[id];
            } else {
                total += ballValues[id] * trust / 100;
            }
        }
        return total;
    }

    /**
     * True when viewer can tell that q's claim of ball id is false or doubtful: the ball is binned,
     * the viewer holds it, it lies in another front row, or another player claims it too.
     */
    private static boolean contradicted(SpriteFrame[] players, int r, int viewer, int q, int id) {
        // Viewer -1 skips the check of the viewer's own balls, and every other player's claims
        // count against q.
        if (binned[id] || viewer >= 0 && holds(balls(players[viewer], r), id, false)) {
            return true;
        }
        for (int o = 0; o < 4; o++) {
            if (o != q && players[o].inPlay) {
                if (holds(balls(players[o], r), id, true) || o != viewer && holds(claims(players[o], r), id, false)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The statement an opponent makes before the vote: one of the ten /strings.s lines 158 to 167,
     * liar or not.
     */
    static int pickMessage(SpriteFrame character) {
        // The result comes from the random source alone.
        return 158 + random(10);
    }

    /** Records who was shown up lying in round 1: the opponents' back rows were all revealed. */
    private static void markLiars(SpriteFrame[] players) {
        for (int p = 0; p < 3; p++) {
            // Any back-row claim that differs from the ball, places 0 and 3, marks an opponent as
            // caught.
            caught[p] = players[p].roundOneBalls[0] != players[p].roundOneClaims[0]
                    || players[p].roundOneBalls[3] != players[p].roundOneClaims[3];
        }
        // The player's back row stays hidden; only a claim of a revealed opponent's ball shows.
        caught[3] = false;
        for (int h = 0; h < HIDDEN_1.length; h++) {
            int id = players[3].roundOneClaims[HIDDEN_1[h]];
            for (int p = 0; p < 3 && id >= 0; p++) {
                // The player is caught only when he claims a ball that an opponent holds.
                if (holds(players[p].roundOneBalls, id, false)) {
                    caught[3] = true;
                }
            }
        }
    }

    /** Draws count cash balls that have not been in play this match into the pool. */
    private static void addCash(int count) {
        for (; count > 0; count--) {
            int free = 0;
            for (int id = 0; id < CASH_BALLS; id++) {
                if (!used[id]) {
                    free++;
                }
            }
            // When no unused cash ball is left, fewer are added and the pool comes out shorter.
            if (free == 0) {
                return;
            }
            // Picks the pick-th unused id, so each unused ball is equally likely.
            int pick = random(free);
            for (int id = 0; id < CASH_BALLS; id++) {
                if (!used[id] && pick-- == 0) {
                    used[id] = true;
                    pool[poolSize++] = (byte) id;
                    break;
                }
            }
        }
    }

    private static void shufflePool() {
        for (int i = poolSize - 1; i > 0; i--) {
            int j = random(i + 1);
            byte ball = pool[i];
            pool[i] = pool[j];
            pool[j] = ball;
        }
    }

    private static byte[] balls(SpriteFrame player, int r) {
        // Round 1 or lower reads round 1's places; any later round reads round 2's.
        return r <= 1 ? player.roundOneBalls : player.roundTwoBalls;
    }

    private static byte[] claims(SpriteFrame player, int r) {
        return r <= 1 ? player.roundOneClaims : player.roundTwoClaims;
    }

    /** True when row holds id; with frontOnly, places 1 and 2 only. */
    private static boolean holds(byte[] row, int id, boolean frontOnly) {
        int from = frontOnly ? 1 : 0;
        // With frontOnly, only places 1 and 2 are checked.
        int to = frontOnly ? 3 : row.length;
        for (int k = from; k < to; k++) {
            if (row[k] == id) {
                return true;
            }
        }
        return false;
    }
}
