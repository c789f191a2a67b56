// Stand-in for the Tencent (QQ) open SDK: the answer of a login or share.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
