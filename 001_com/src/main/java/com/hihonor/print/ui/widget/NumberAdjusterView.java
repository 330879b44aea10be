/*
 * Lets the user choose an integer from 1 to 9999 by typing or by tapping plus and minus icons. The
 * view listens to its own edit field: every text change runs onNumberInput, which parses the text,
 * clamps it and stores the result in inputValue, and afterTextChanged then re-enables the icons. A
 * tap on plus or minus changes inputValue and writes it back into the field, which sends it
 * through the same clamping path; at a bound the tap disables that icon instead. Because clamping
 * rewrites the text, the watcher re-enters itself once with an in-range value.
 */
package com.hihonor.print.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.hihonor.uikit.hnbubble.R;
import com.hihonor.uikit.phone.hwedittext.widget.HwEditText;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;

import java.util.Locale;

/**
 * NumberAdjusterView
 */
public class NumberAdjusterView extends LinearLayout implements View.OnClickListener, TextWatcher {
    private static final int INCREASE_NUM = 1;

    private static final float NUM_ONE = 1.0f;

    private static final float NUM_ZERO_THREE = 0.3f;

    /**
     * Inclusive bounds, fixed at 9999 and 1 in the constructor.
     */
    private final int maxMumInput;

    private final int minMumInput;

    private HwEditText etInput;

    // 减少打印份数icon
    private HwImageView icMinus;

    // 增加打印份数icon
    private HwImageView icPlus;

    /**
     * Last accepted value, brought back within the bounds by onNumberInput after each text change.
     */
    private int inputValue;

    public NumberAdjusterView(Context context) {
        this(context, null);
    }

    public NumberAdjusterView(Context context, @Nullable AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * construction method
     *
     * @param context      上下文
     * @param attributeSet 属性集
     * @param defStyle     样式
     */
    public NumberAdjusterView(Context context, @Nullable AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        maxMumInput = 9999;
        minMumInput = 1;
        inputValue = 1;
        init(context, attributeSet, defStyle);
    }

    /**
     * 获取一个阿拉伯数字字符串
     *
     * @param num 数字
     * @return 阿拉伯数字
     */
    private String getLocalNum(int num) {
        // Locale.ROOT keeps ASCII digits whatever the device locale, so the text can be read back
        // by Integer.parseInt.
        return String.format(Locale.ROOT, "%d", num);
    }

    private void init(Context context, @Nullable AttributeSet attributeSet, int defStyle) {
        LayoutInflater.from(context).inflate(R.layout.no_printer_parameter_adjust_view, this);
        icPlus = findViewById(R.id.plus);
        icMinus = findViewById(R.id.minus);
        etInput = findViewById(R.id.number_input);
        icPlus.setOnClickListener(this);
        icMinus.setOnClickListener(this);
        etInput.clearFocus();
        // The watcher is added before the initial text is set, so setting "1" already runs
        // onNumberInput and leaves inputValue at 1.
        etInput.addTextChangedListener(this);
        etInput.setText(getLocalNum(1));
    }

    private void onNumberInput() {
        int origin = getNumber();
        // Example: typing 0 sets inputValue to 1 and rewrites the field to "1"; typing 12000
        // rewrites it to "9999". The rewrite fires onTextChanged again, and that second pass lands
        // in the else branch.
        if (origin < minMumInput) {
            inputValue = minMumInput;
            etInput.setText("" + inputValue);
        } else if (origin > maxMumInput) {
            inputValue = maxMumInput;
            etInput.setText("" + inputValue);
        } else {
            inputValue = origin;
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // This method only enables; disabling happens in onClick when a tap hits a bound. For
        // example, at 9999 a plus tap disables plus, and a later minus tap to 9998 re-enables it
        // here.
        if (inputValue > minMumInput) {
            icMinus.setEnabled(true);
        }
        if (inputValue < maxMumInput) {
            icPlus.setEnabled(true);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    /**
     * 返回已输入的参数
     *
     * @return 参数
     */
    public int getInputValue() {
        return inputValue;
    }

    /**
     * 返回当前输入值
     *
     * @return 值
     */
    public int getNumber() {
        // Empty text, such as after deleting every digit, or text too large for an int makes
        // parseInt throw; the field is then reset to "1" and 1 is returned.
        int number = 0;
        try {
            String editInputString = etInput.getText().toString();
            number = Integer.parseInt(editInputString);
        } catch (NumberFormatException e) {
            Toast.makeText(getContext(), "exception", Toast.LENGTH_SHORT).show();
            etInput.setText("1");
            return 1;
        }
        return number;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.number_input:
                // Puts the cursor after the last character.
                etInput.setSelection(etInput.getText().toString().length());
                break;
            case R.id.plus:
                // inputValue changes first, so the text set next is already in range;
                // onTextChanged then re-parses it and keeps it.
                if (inputValue < maxMumInput) {
                    inputValue += INCREASE_NUM;
                    etInput.setText(getLocalNum(inputValue));
                } else {
                    icPlus.setEnabled(false);
                }
                break;
            case R.id.minus:
                if (inputValue > minMumInput) {
                    inputValue -= INCREASE_NUM;
                    etInput.setText(getLocalNum(inputValue));
                } else {
                    icMinus.setEnabled(false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        onNumberInput();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabling here re-enables plus and minus even at a bound; the 0.3 alpha dims each child
        // while disabled.
        super.setEnabled(enabled);
        // 增加份数、减少份数、输入框需独立地控制他们的setEnabled状态
        icPlus.setEnabled(enabled);
        icMinus.setEnabled(enabled);
        etInput.setEnabled(enabled);
        icPlus.setAlpha(enabled ? NUM_ONE : NUM_ZERO_THREE);
        icMinus.setAlpha(enabled ? NUM_ONE : NUM_ZERO_THREE);
        etInput.setAlpha(enabled ? NUM_ONE : NUM_ZERO_THREE);
    }

    /**
     * 设置计数器的值
     *
     * @param num 数字
     */
    public void setNumber(int num) {
        // The value is stored unchecked, but setting the text runs the watcher, so setNumber(0)
        // ends with 1 and setNumber(20000) ends with 9999.
        inputValue = num;
        etInput.setText(Integer.toString(num));
    }
}
