/*
 * Runs a working four-function calculator whose "=" key also serves as the unlock entry. Typing
 * only digits, with no operator pending, and then pressing "=" passes them to
 * CipherDiskActivity.unlock, which opens the vault on a match. Every key goes through onKey, which
 * edits the shared state (accumulator, operator, input, evaluated) and then redraws through
 * updateViews. apply does the BigDecimal arithmetic and format turns results into display text.
 * Operations chain strictly left to right with no precedence, and an ArithmeticException resets
 * all state and shows an error.
 */
package com.zennovan.photoalbum.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.dapplication.AppConstants;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 计算器伪装锁：一个能用的计算器；输入解锁密码或伪装密码后按"="即进入，与密码盘的解锁相同。
 * Extends BaseActivity, not BaseActivityForPrivacy, so it never relocks itself.
 */
public class CalcActivity extends BaseActivity {

    /**
     * displayText shows the typed input, or else the accumulator, or else "0"; expressionText
     * shows "accumulator operator" only while an operator is pending.
     */
    private TextView displayText, expressionText;

    /**
     * Left operand of the pending operation; null when nothing has been entered or after "=" or
     * "C".
     */
    private BigDecimal accumulator;
    /**
     * One of "+", "-", "×", "÷" while waiting for the right operand, else null; "=" only computes
     * when it is set.
     */
    private String operator;
    /**
     * Digits typed so far, or the formatted result after "=" or "%"; digit keys stop being
     * accepted once it reaches 15 characters.
     */
    private String input = "";
    /** The display holds a computed result, not typed digits. */
    private boolean evaluated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calc);
        displayText = findViewById(R.id.calc_display);
        expressionText = findViewById(R.id.calc_expression);
        // The key labels are the very strings onKey compares against, so changing a label changes
        // what the key does.
        CipherDiskActivity.addKeys(findViewById(R.id.calc_keys), new String[]{
                "C", "⌫", "%", "÷",
                "7", "8", "9", "×",
                "4", "5", "6", "-",
                "1", "2", "3", "+",
                "00", "0", ".", "="}, v -> onKey(((Button) v).getText().toString()));
        updateViews();
        // 首次使用时提示输入密码后按"="
        if (prefs.getBoolean(AppConstants.keyCalcFirst, true)) {
            expressionText.setText(R.string.calc_first_hint);
            prefs.edit().putBoolean(AppConstants.keyCalcFirst, false).commit();
        }
    }

    /**
     * Applies one key to the calculator state, then redraws. Only the password path returns early,
     * because unlock has already finished this activity.
     */
    private void onKey(String key) {
        try {
            if (key.equals("C")) {
                clear();
            } else if (key.equals("⌫")) {
                if (evaluated) {
                    clear();
                } else if (input.length() > 0) {
                    input = input.substring(0, input.length() - 1);
                }
            } else if (key.equals("=")) {
                // With no operator pending, "=" does nothing except the password check; a shown
                // result or an empty input stays as it is.
                if (operator == null) {
                    // Typed digits alone followed by "=" may be a password.
                    if (!evaluated && input.matches("\\d+")
                            && CipherDiskActivity.unlock(this, prefs, input)) {
                        // Skips updateViews: a match has already opened the vault and finished
                        // this screen.
                        return;
                    }
                } else if (input.length() > 0) {
                    // Example: accumulator 12, operator "÷", input "5" gives 2.4000000000 from
                    // apply, shown as "2.4"; the result becomes the new input so it can be the
                    // next left operand.
                    input = format(apply(accumulator, operator, new BigDecimal(input)));
                    accumulator = null;
                    operator = null;
                    evaluated = true;
                }
            } else if ("+-×÷".contains(key)) {
                // Pressing an operator folds the typed number into the accumulator. For "2 + 3 ×"
                // the accumulator becomes 5, so "2 + 3 × 4 =" yields 20, not 14.
                if (input.length() > 0) {
                    BigDecimal value = new BigDecimal(input);
                    accumulator = operator == null ? value : apply(accumulator, operator, value);
                    input = "";
                } else if (accumulator == null) {
                    accumulator = BigDecimal.ZERO;
                }
                operator = key;
                evaluated = false;
            } else if (key.equals("%")) {
                if (input.length() > 0) {
                    // Dividing by 100 always terminates, so the exact divide cannot throw here;
                    // "50" becomes "0.5".
                    input = format(new BigDecimal(input).divide(BigDecimal.valueOf(100)));
                    evaluated = true;
                }
            } else {
                // Typing after a result starts a new number instead of appending to the result.
                if (evaluated) {
                    input = "";
                    evaluated = false;
                }
                if (key.equals(".")) {
                    if (!input.contains(".")) {
                        // A leading "." is written as "0.", and a second "." in the same number is
                        // ignored.
                        input += input.isEmpty() ? "0." : ".";
                    }
                } else if (input.length() < 15) {
                    input += key;
                }
            }
            updateViews();
        } catch (ArithmeticException e) {
            clear();
            expressionText.setText("");
            displayText.setText(R.string.calc_error);
        }
    }

    private static BigDecimal apply(BigDecimal a, String op, BigDecimal b) {
        switch (op) {
            case "+":
                return a.add(b);
            case "-":
                return a.subtract(b);
            case "×":
                return a.multiply(b);
            default:
                // The default branch handles "÷". It keeps 10 decimal places rounded half up, so 1
                // ÷ 3 gives 0.3333333333.
                return a.divide(b, 10, RoundingMode.HALF_UP);
        }
    }

    private static String format(BigDecimal value) {
        // Dropping trailing zeros and using plain notation turns 2.4000000000 into "2.4", and a
        // value held as 1E+3 into "1000".
        String text = value.stripTrailingZeros().toPlainString();
        return text.equals("-0") ? "0" : text;
    }

    private void clear() {
        accumulator = null;
        operator = null;
        input = "";
        evaluated = false;
    }

    /**
     * The expression line is shown only while an operator is pending; the main display prefers
     * input, then the accumulator, then "0".
     */
    private void updateViews() {
        expressionText.setText(operator == null ? "" : format(accumulator) + " " + operator);
        displayText.setText(input.length() > 0 ? input : accumulator != null ? format(accumulator) : "0");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back hides the app instead of revealing the screen below.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
