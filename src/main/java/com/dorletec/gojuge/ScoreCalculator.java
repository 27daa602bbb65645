/*
 * Turns a score JSON object and the game settings into a multi-line result text. The constructor
 * copies eight scores out of the JSON. calculateScore then picks one of them by rule, side to move
 * and whether the game is over. It subtracts handicap and komi from that score and formats the
 * result with fixed Chinese labels.
 */
package com.dorletec.gojuge;

import java.util.Locale;

import org.json.JSONObject;

public class ScoreCalculator {
    private final boolean isBlackTurn;
    private final boolean isGameOver;
    private final float komi;
    private final boolean isChineseRule;
    private final int handicap;
    private final float scoreJB;
    private final float scoreJW;
    private final float scoreCB;
    private final float scoreCW;
    private final float eScoreJB;
    private final float eScoreJW;
    private final float eScoreCB;
    private final float eScoreCW;
    public ScoreCalculator(boolean isChineseRule, boolean isBlackTurn, float komi, int handicap, JSONObject scoreJson) {
        this.isChineseRule = isChineseRule;
        this.isBlackTurn = isBlackTurn;
        // A missing "game_over" key counts as not over, so the estimated scores are used.
        this.isGameOver = scoreJson.optBoolean("game_over", false);
        this.komi = komi;
        this.handicap = handicap;

        // Each absent key reads as 0. The J and C fields are chosen by isChineseRule, and the
        // e-prefixed ones are used while the game is not over.
        this.scoreJB = (float) scoreJson.optDouble("score_jb", 0);
        this.scoreJW = (float) scoreJson.optDouble("score_jw", 0);
        this.scoreCB = (float) scoreJson.optDouble("score_cb", 0);
        this.scoreCW = (float) scoreJson.optDouble("score_cw", 0);
        this.eScoreJB = (float) scoreJson.optDouble("e_score_jb", 0);
        this.eScoreJW = (float) scoreJson.optDouble("e_score_jw", 0);
        this.eScoreCB = (float) scoreJson.optDouble("e_score_cb", 0);
        this.eScoreCW = (float) scoreJson.optDouble("e_score_cw", 0);
    }

    public String calculateScore() {

        // For example, with the Chinese rule, black to move and the game not over, eScoreCB is
        // picked.
        float currentScore = isChineseRule ?
                (isBlackTurn ? (isGameOver ? scoreCB : eScoreCB) : (isGameOver ? scoreCW : eScoreCW)) :
                (isBlackTurn ? (isGameOver ? scoreJB : eScoreJB) : (isGameOver ? scoreJW : eScoreJW));

        // For example, a score of 10.5 with handicap 0 and komi 6.5 gives 4.0.
        float finalScore = currentScore - handicap - komi;


        String player = isBlackTurn ? "黑方" : "白方";
        String ruleType = isChineseRule ? "中国规则" : "日本规则";
        String resultType = isGameOver ? "最终得分" : "得分预估";
        
        // The explicit "+" is added only for zero or positive values, because %.1f already prints
        // the minus sign. The detailed line always shows the final-score fields, which are 0 when
        // their keys are absent, and the decimal separator follows the device locale.
        return String.format(Locale.getDefault(), 
            "%s (%s)\n%s: %s%.1f\n贴目: %.1f | 让子: %d\n\n详细分数:\n中国规则: 黑 %.1f - 白 %.1f\n日本规则: 黑 %.1f - 白 %.1f",
            resultType, ruleType, player, finalScore >= 0 ? "+" : "", finalScore,
            komi, handicap,
            scoreCB, scoreCW, scoreJB, scoreJW);
    }
}
