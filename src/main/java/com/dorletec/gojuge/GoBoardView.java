/*
 * Draws a Go board with stones and an optional analysis overlay from a JSON snapshot.
 * updateBoardData parses the position string and the territory, policy and owner arrays, flipping
 * the territory and policy arrays top to bottom. It then requests a redraw. The show and clear
 * methods only choose which overlay onDraw paints. onDraw sizes a cell from the smaller view side,
 * then paints background, grid, star points, stones and overlay in that order, so the overlay
 * lands on top. setPlayerTurn and setGameOver decide whether black's or white's array feeds the
 * territory and policy overlays.
 */
package com.dorletec.gojuge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public class GoBoardView extends View {
    // 显示模式
    private enum DisplayMode {
        /**
         * NONE leaves only the board and stones; each other value makes onDraw call exactly one
         * overlay routine.
         */
        NONE,
        TERRITORY,
        POLICY,
        OWNER
    }

    /**
     * updateBoardData replaces this from board_size, and every loop, cell size and array index
     * below depends on it.
     */
    private int boardSize = 19; // 默认19路
    /**
     * Recomputed on every onDraw; intersection i sits at (i + 1) * cellSize, which leaves one cell
     * of margin on each side.
     */
    private float cellSize; // 每个格子的大小
    
    private Paint boardPaint;
    private Paint gridPaint;
    private Paint blackStonePaint;
    private Paint whiteStonePaint;
    private Paint territoryPaint;
    private Paint policyPaint;
    private Paint ownerPaint;
    
    // 棋盘数据
    private char[] boardData;
    
    /**
     * Territory and policy arrays are read with a one-point border (row width boardSize + 2) and
     * are stored flipped top to bottom; the owner arrays are read with row width boardSize and are
     * not flipped.
     */
    private float[] territoryBlack;
    private float[] territoryWhite;
    private float[] policyBlack;
    private float[] policyWhite;
    private float[] ownerBlack;
    private float[] ownerWhite;
    
    private DisplayMode currentMode = DisplayMode.NONE;
    
    // 颜色配置
    private int boardColor = Color.parseColor("#DCB35C"); // 木质颜色
    private int lineColor = Color.BLACK; // 网格线颜色
    private int starPointColor = Color.BLACK; // 星位颜色
    
    /**
     * When true, the territory overlay uses black's array whatever the turn.
     */
    private boolean isGameOver;
    
    // 当前是否轮到黑方
    private boolean isBlackTurn = true;
    
    /**
     * Paints are built once here and reused on every draw.
     */
    public GoBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    // 设置游戏结束状态
    public void setGameOver(boolean gameOver) {
        this.isGameOver = gameOver;
        invalidate();
    }
    
    private void initPaints() {
        boardPaint = new Paint();
        boardPaint.setColor(boardColor);
        boardPaint.setStyle(Paint.Style.FILL);
        
        gridPaint = new Paint();
        gridPaint.setColor(lineColor);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(2f);
        gridPaint.setAntiAlias(true);  // 启用抗锯齿
        
        blackStonePaint = new Paint();
        blackStonePaint.setColor(Color.BLACK);
        blackStonePaint.setStyle(Paint.Style.FILL);
        blackStonePaint.setAntiAlias(true);  // 启用抗锯齿
        blackStonePaint.setShadowLayer(5.0f, 2.0f, 2.0f, Color.parseColor("#80000000"));  // 添加阴影效果
        
        whiteStonePaint = new Paint();
        whiteStonePaint.setColor(Color.WHITE);
        whiteStonePaint.setStyle(Paint.Style.FILL);
        whiteStonePaint.setAntiAlias(true);  // 启用抗锯齿
        whiteStonePaint.setShadowLayer(5.0f, 2.0f, 2.0f, Color.parseColor("#80000000"));  // 添加阴影效果
        
        // Each overlay routine later calls setColor with a full ARGB value, which carries its own
        // alpha.
        territoryPaint = new Paint();
        territoryPaint.setStyle(Paint.Style.FILL);
        territoryPaint.setAlpha(120);  // 设置透明度
        
        policyPaint = new Paint();
        policyPaint.setStyle(Paint.Style.FILL);
        policyPaint.setAlpha(180);  // 设置透明度
        
        ownerPaint = new Paint();
        ownerPaint.setStyle(Paint.Style.FILL);
        ownerPaint.setAlpha(150);  // 设置透明度
    }
    
    // 更新棋盘数据的同时保存模型数据
    public void updateBoardData(JSONObject boardJson) {
        // Every key is required: a missing one throws JSONException, which is printed, and fields
        // assigned before it keep their new values while the rest keep their old ones.
        try {
            boardSize = boardJson.getInt("board_size");
            String position = boardJson.getString("position");
            // Read row by row, boardSize characters per row; the drawing code treats '#' as black,
            // 'O' as white and '.' as empty.
            boardData = position.toCharArray();
            
            // 解析数据并反转（上下翻转地域和策略数据）
            int extendedSize = boardSize + 2; // 包含扩展边界
            // Example: with board_size 19 the row width is 21, so an array of 21 rows of 21 values
            // is flipped and its first row ends up last.
            territoryBlack = reverseBoard(parseFloatArray(boardJson.getString("territory_black")), extendedSize);
            territoryWhite = reverseBoard(parseFloatArray(boardJson.getString("territory_white")), extendedSize);
            policyBlack = reverseBoard(parseFloatArray(boardJson.getString("policy_black")), extendedSize);
            policyWhite = reverseBoard(parseFloatArray(boardJson.getString("policy_white")), extendedSize);
            // Owner arrays skip the flip because drawOwnership indexes them without a border.
            ownerBlack = parseFloatArray(boardJson.getString("owner_black"));
            ownerWhite = parseFloatArray(boardJson.getString("owner_white"));
            
            invalidate();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    // 数组上下翻转
    private float[] reverseBoard(float[] original, int size) {
        // The row count is length / size, rounded down; values past the last full row are not
        // copied and stay 0. Example: size 21 and 441 values give 21 rows, and row 0 moves to row
        // 20.
        float[] reversed = new float[original.length];
        int actualSize = original.length / size;  // 处理可能的尺寸差异
        
        for (int y = 0; y < actualSize; y++) {
            for (int x = 0; x < size; x++) {
                reversed[(actualSize - 1 - y) * size + x] = original[y * size + x];
            }
        }
        return reversed;
    }
    
    // 辅助方法：将字符串转换为浮点数组
    private float[] parseFloatArray(String str) {
        // Tokens are split on single spaces; a token that is not a number makes Float.parseFloat
        // throw NumberFormatException, which leaves updateBoardData uncaught.
        String[] parts = str.split(" ");
        float[] result = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Float.parseFloat(parts[i]);
        }
        return result;
    }
    
    // 显示模型叠加的方法
    public void showTerritory() {
        // Each show method only records the mode and requests a redraw; the overlay is computed in
        // onDraw from the latest arrays.
        currentMode = DisplayMode.TERRITORY;
        invalidate();
    }

    public void showPolicy() {
        currentMode = DisplayMode.POLICY;
        invalidate();
    }

    public void showOwner() {
        currentMode = DisplayMode.OWNER;
        invalidate();
    }

    public void clearOverlay() {
        currentMode = DisplayMode.NONE;
        invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // 获取视图尺寸
        int width = getWidth();
        // Example: a 1000 by 800 view with 19 lines gives cellSize 800 / 20 = 40, so the grid
        // spans 40 to 760 pixels. The background rectangle still fills the whole view.
        int height = getHeight();
        
        // 根据实际尺寸计算cellSize
        cellSize = Math.min(width, height) / (boardSize + 1f);  // 添加边界空间
        
        // 绘制棋盘背景
        canvas.drawRect(0, 0, width, height, boardPaint);
        
        // 绘制网格线
        drawGrid(canvas, width, height);
        
        // 绘制星位
        drawStarPoints(canvas);
        
        // 禁用硬件加速
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        
        // 绘制棋子
        drawStones(canvas);
        
        // 重新启用硬件加速
        setLayerType(LAYER_TYPE_HARDWARE, null);
        
        // 绘制模型叠加层
        switch (currentMode) {
            // NONE matches no case, so nothing is painted over the stones.
            case TERRITORY:
                drawTerritory(canvas);
                break;
            case POLICY:
                drawPolicy(canvas);
                break;
            case OWNER:
                drawOwnership(canvas);
                break;
        }
    }
    
    /**
     * Lines run from cellSize to cellSize * boardSize, so line i falls on the same (i + 1) *
     * cellSize coordinate that stones and overlays use.
     */
    private void drawGrid(Canvas canvas, int width, int height) {
        // 绘制横线
        for (int i = 0; i < boardSize; i++) {
            float y = cellSize * (i + 1);
            canvas.drawLine(cellSize, y, cellSize * boardSize, y, gridPaint);
        }
        
        // 绘制竖线
        for (int i = 0; i < boardSize; i++) {
            float x = cellSize * (i + 1);
            canvas.drawLine(x, cellSize, x, cellSize * boardSize, gridPaint);
        }
    }
    
    private void drawStarPoints(Canvas canvas) {
        int[] starPoints;
        // Indexes are 0-based lines. 19 lines give a 3 × 3 set of points, 13 lines give 3, 6 and 9,
        // and any other size uses the 9-line points 2, 4 and 6.
        if (boardSize == 19) {
            starPoints = new int[]{3, 9, 15};
        } else if (boardSize == 13) {
            starPoints = new int[]{3, 6, 9};
        } else {
            starPoints = new int[]{2, 4, 6};
        }
        
        // A new paint is built on each draw; the dots have a radius of one tenth of a cell.
        Paint starPointPaint = new Paint();
        starPointPaint.setColor(starPointColor);
        starPointPaint.setStyle(Paint.Style.FILL);
        
        for (int x : starPoints) {
            for (int y : starPoints) {
                canvas.drawCircle(cellSize * (x + 1), 
                                cellSize * (y + 1), 
                                cellSize / 10, 
                                starPointPaint);
            }
        }
    }
    
    private void drawStones(Canvas canvas) {
        // Returns before any layer change when no position has been loaded. The stone paints carry
        // a shadow layer, so the view switches to a software layer while they draw and back to a
        // hardware layer afterwards.
        if (boardData == null) return;
        
        // 禁用硬件加速
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        
        for (int y = 0; y < boardSize; y++) {
            for (int x = 0; x < boardSize; x++) {
                // Needs position to hold at least boardSize squared characters in row-major order;
                // any character other than '#' or 'O' draws nothing.
                char c = boardData[y * boardSize + x];
                if (c == 'O' || c == '#') {
                    // 计算实际的棋子中心位置和半径
                    float centerX = (x + 1) * cellSize;
                    float centerY = (y + 1) * cellSize;
                    // At 0.45 of a cell, neighbouring stones keep a gap of a tenth of a cell.
                    float radius = cellSize * 0.45f;
                    
                    // 确保使用正确的Paint对象
                    if (c == '#') {
                        canvas.drawCircle(centerX, centerY, radius, blackStonePaint);
                    } else {
                        canvas.drawCircle(centerX, centerY, radius, whiteStonePaint);
                        // A second pass with the stroke-style grid paint outlines the white stone
                        // in the line colour.
                        canvas.drawCircle(centerX, centerY, radius, gridPaint);
                    }
                }
            }
        }
        
        // 恢复硬件加速
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }
    
    private void drawTerritory(Canvas canvas) {
        float[] territory;
        // Before the game ends, the side to move picks the array.
        if (isGameOver) {
            territory = territoryBlack;
        } else {
            territory = isBlackTurn ? territoryBlack : territoryWhite;
        }
        
        if (territory == null) return;
        
        for (int y = 0; y < boardSize; y++) {
            for (int x = 0; x < boardSize; x++) {
                float value = getTerritoryValue(x, y, territory);
                if (boardData[y * boardSize + x] == '.') { // 只在空点显示
                    // 判断地域归属
                    int color;
                    // Only the exact values 1 (black) and 3 (white) are shaded; any other value,
                    // fractions included, is skipped.
                    if (value == 1) {  // 黑方地域
                        color = Color.argb(120, 50, 50, 200);  // 蓝色
                    } else if (value == 3) {  // 白方地域
                        color = Color.argb(120, 200, 50, 50);  // 红色
                    } else {
                        continue;  // 不显示其他标记
                    }
                    
                    // The square is half a cell wide and centred on the intersection: for x 0 and
                    // cellSize 40 it spans 30 to 50.
                    float left = cellSize * (x + 0.75f);
                    float top = cellSize * (y + 0.75f);
                    float right = cellSize * (x + 1.25f);
                    float bottom = cellSize * (y + 1.25f);
                    
                    territoryPaint.setColor(color);
                    canvas.drawRect(left, top, right, bottom, territoryPaint);
                }
            }
        }
    }
    
    // 获取territory值（数组含一圈扩展边界）
    private float getTerritoryValue(int x, int y, float[] territory) {
        // The +1 offsets skip the border row and column: on 19 lines, point (0, 0) reads index 1 *
        // 21 + 1 = 22.
        return territory[(y + 1) * (boardSize + 2) + (x + 1)];
    }
    
    // 设置当前玩家
    public void setPlayerTurn(boolean isBlack) {
        this.isBlackTurn = isBlack;
        invalidate();
    }
    
    private void drawPolicy(Canvas canvas) {
        // Policy follows only the turn flag, not the game-over state.
        float[] policy = isBlackTurn ? policyBlack : policyWhite;
        if (policy == null) return;
        
        for (int y = 0; y < boardSize; y++) {
            for (int x = 0; x < boardSize; x++) {
                if (boardData[y * boardSize + x] == '.') {
                    // Values go on a natural-log scale clamped to [-10, 1] and shifted to [0,
                    // 1.1]. Example: 0.01 gives ln -4.61, normalized 0.54, hue about 110 and
                    // radius 0.19 cell. A value of 0 gives negative infinity, which clamps to -10,
                    // so the dot gets radius 0.
                    float value = getPolicyValue(x, y, policy);
                    
                    // 使用对数尺度来显示值
                    float logValue = (float)Math.log(value);
                    // 限制在一个合理的范围内
                    float normalizedValue = Math.max(-10, Math.min(1, logValue));
                    // 将范围从[-10,1]映射到[0,1.1]
                    normalizedValue = (normalizedValue + 10) / 10;
                    
                    // 根据当前轮次选择颜色
                    float hue;
                    // Black's hue runs from 240 (blue) for low values toward 0 (red) for value 1;
                    // white uses hue 0 throughout, so only dot size varies.
                    if (isBlackTurn) {
                        hue = 240 * (1 - normalizedValue); // 蓝色
                    } else {
                        hue = 0; // 红色
                    }
                    float[] hsv = new float[]{hue, 1f, 1f};
                    
                    // The alpha of 180 is passed here because setColor replaces the paint's alpha.
                    policyPaint.setColor(Color.HSVToColor(180, hsv)); // 保留透明度
                    
                    // 根据归一化值设置点的大小
                    float radius = cellSize * 0.35f * normalizedValue;
                    float centerX = (x + 1) * cellSize;
                    float centerY = (y + 1) * cellSize;
                    canvas.drawCircle(centerX, centerY, radius, policyPaint);
                }
            }
        }
    }
    
    /**
     * Uses the same bordered row width as getTerritoryValue.
     */
    private float getPolicyValue(int x, int y, float[] policy) {
        // 获取策略值
        return policy[(y + 1) * (boardSize + 2) + (x + 1)];
    }
    
    private void drawOwnership(Canvas canvas) {
        // Owner arrays are indexed y * boardSize + x, without the border used by territory and
        // policy.
        if (ownerBlack == null || ownerWhite == null) return;

        for (int y = 0; y < boardSize; y++) {
            for (int x = 0; x < boardSize; x++) {
                int index = y * boardSize + x;
                if (boardData[index] == '.') { // 只在空点显示
                    float centerX = (x + 1) * cellSize;
                    float centerY = (y + 1) * cellSize;
                    // A radius of half a cell makes each square a full cell centred on the point.
                    float radius = cellSize * 0.5f;

                    // 黑方归属的点显示为蓝色
                    if (ownerBlack[index] > 0.5) {
                        // Black ownership wins when both tests would hold. Example: ownerBlack 0.8
                        // gives intensity 0.6 and alpha 90; a value at or below 0.5 falls through
                        // to the white test.
                        float intensity = (ownerBlack[index] - 0.5f) * 2; // 0-1范围
                        ownerPaint.setColor(Color.argb((int)(intensity * 150), 0, 0, 255));
                        canvas.drawRect(
                            centerX - radius,
                            centerY - radius,
                            centerX + radius,
                            centerY + radius,
                            ownerPaint
                        );
                    }
                    // 白方归属的点显示为红色
                    else if (ownerWhite[index] < 0.5) {
                        // Example: ownerWhite 0.2 gives intensity 0.6 and alpha 90 in red; at 0.5
                        // or above nothing is drawn.
                        float intensity = (0.5f - ownerWhite[index]) * 2; // 0-1范围
                        ownerPaint.setColor(Color.argb((int)(intensity * 150), 255, 0, 0));
                        canvas.drawRect(
                            centerX - radius,
                            centerY - radius,
                            centerX + radius,
                            centerY + radius,
                            ownerPaint
                        );
                    }
                }
            }
        }
    }
}
