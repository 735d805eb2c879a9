package com.alnorix.bestjoy.bjnote.exchange;

import android.content.ContentResolver;
import android.content.ContentValues;

/**
 * Contact entries skip existing rows, while topic entries update them.
 */
public interface InfoInterface {
	/**
	 * 保存自己到数据库中
	 * @param cr
	 * @param addtion 额外需要保存的字段和数据
	 * 
	 * @return 成功返回true，其它都返回false
	 */
	public boolean saveInDatebase(ContentResolver cr, ContentValues addtion);
}
