package com.talrivel.call.ui.contact;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The letter index strip beside the contact list: the 27 keywords drawn top to bottom in rows of
 * equal height, with the current letter (setid) highlighted. ContactsActivity maps a touch at y
 * to the row y / getFontHeight().
 */
public class ContactLetter extends View {

	public static final String[] keywords = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String id;

	public ContactLetter(Context context) {
		super(context);
	}

	public ContactLetter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 每个字母所占的行高
	 */
	public float getFontHeight() {
		return getHeight() / (float) keywords.length;
	}

	/**
	 * 设置当前高亮的字母
	 */
	public void setid(String id) {
		this.id = id;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float fh = getFontHeight();
		paint.setTextSize(fh * 0.8f);
		paint.setTextAlign(Paint.Align.CENTER);
		float x = getWidth() / 2f;
		for (int i = 0; i < keywords.length; i++) {
			paint.setColor(keywords[i].equals(id) ? Color.rgb(0x61, 0xB8, 0x0C) : Color.GRAY);
			// 文字基线放在该行中间偏下，使字母在行内居中
			float y = i * fh + (fh - paint.ascent() - paint.descent()) / 2;
			canvas.drawText(keywords[i], x, y, paint);
		}
	}
}
