/*
 * Callbacks through which MenuAuthPresenter reports results: onAuthFinished only ever receives
 * false, and onAuthChecked only true.
 */
package com.velneto.app.menuauth;

import com.velneto.app.bean.MsgMenu;
import com.velneto.app.bean.Oauth2CodeDto;
import com.velneto.app.mvpbase.MvpView;

import java.util.List;

public interface MenuAuthView extends MvpView{
    void onMsgMenuLoaded(List<MsgMenu> menus);
    void onAuthFinished(Boolean success);
    void onAuthChecked(Boolean authed);
    void onOauthCodeLoaded(Oauth2CodeDto codeDto);
}
