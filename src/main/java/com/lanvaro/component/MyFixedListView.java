/*
 * A ListView whose drawing swallows IndexOutOfBoundsException thrown while dispatching to
 * children.
 */
package com.lanvaro.component;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ListView;

public class MyFixedListView extends ListView {
	
	public MyFixedListView(Context context) {
		super(context);
	}

	public MyFixedListView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public MyFixedListView(Context context, AttributeSet attr, int defstyle) {
		super(context, attr, defstyle);
	}

	/**
	 * When super.dispatchDraw throws that exception, the rest of that drawing pass is skipped with
	 * no log.
	 */
	@Override  
	   protected void dispatchDraw(Canvas canvas) {  
		try{ 
	        super.dispatchDraw(canvas); 
		}catch(IndexOutOfBoundsException e){
			// ignore it
		}
	  }
}
