/*
 * Drives the account screens end to end through AppTestCase helpers. Each test launches the home
 * screen, opens the personal centre, fills forms and checks the resulting dialog, compared as
 * title|message, together with the user preferences. register and newMobile let each test start
 * from a fresh account, and clearing the user preferences logs the device out locally while the
 * account stays registered.
 */
package com.beltetix.app.exercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.beltetix.app.exercise.activity.ForgetActivity;

import org.junit.Test;

import info.ishared.qyrlzys3.R;

import java.util.Random;

/** Register, login, the personal centre and the password change. */
public class AccountTest extends AppTestCase {

    static String newMobile() {
        // nextInt(89999999) gives 0 to 89999998, so the suffix runs from 10000000 to 99999998:
        // always eight digits, giving an eleven-digit number that starts with 139.
        return "139" + (10000000 + new Random().nextInt(89999999));
    }

    static View personalCentre(Activity home) {
        click(home.findViewById(R.id.peoplecenter_btn));
        // A fragment tagged 个人中心 must exist once the button is clicked, or this throws a
        // NullPointerException.
        return ((AppCompatActivity) home).getSupportFragmentManager().findFragmentByTag("个人中心").getView();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * ids and values pair by index, so values needs at least as many entries as ids; the form is
     * then submitted with its button.
     */
    static void fill(Activity screen, int[] ids, String... values) {
        for (int i = 0; i < ids.length; i++) {
            type(screen, ids[i], values[i]);
        }
        click(screen.findViewById(R.id.button));
    }

    /**
     * Field order is mobile, password, then the repeated password; LOGIN uses only the first two.
     */
    static final int[] REGISTER = {R.id.mobile_editText, R.id.password_editText, R.id.password2_editText};
    static final int[] LOGIN = {R.id.mobile_editText, R.id.password_editText};

    /**
     * Returns null when the key is absent, which lets tests check that logout removed it.
     */
    static String pref(String key) {
        return context().getSharedPreferences("user", Context.MODE_PRIVATE)
                .getString("com.beltetix.app.exercise.activity." + key, null);
    }

    /** Registers a new account through the personal centre; returns its mobile. */
    static String register(Activity home) throws Exception {
        click(personalCentre(home).findViewById(R.id.button));
        Activity register = next(home);
        String mobile = newMobile();
        fill(register, REGISTER, mobile, "secret1", "secret1");
        assertEquals("提示信息|注册成功", dialogText());
        ok();
        return mobile;
    }

    @Test
    public void registerChecksThenRegistersAndLogsIn() throws Exception {
        Activity home = launch();
        click(personalCentre(home).findViewById(R.id.button));
        Activity register = next(home);
        assertEquals("注册", text(register, R.id.title_text));
        register.onRequestPermissionsResult(1, new String[0], new int[0]); // the request was cancelled
        String mobile = newMobile();
        // Each row checks one rule in turn: an empty mobile, a number refused as malformed, a
        // 5-character password and a mismatched repeat; the last column is the expected
        // title|message.
        String[][] refused = {
                {"", "secret1", "secret1", "手机号码有误|不能为空"},
                {"12345678901", "secret1", "secret1", "手机号码有误|请输入正确的手机号码"},
                {mobile, "12345", "12345", "登录密码有误|至少为6位"},
                {mobile, "secret1", "secret2", "密码有误|两次密码输入不一样"}};
        for (String[] input : refused) {
            fill(register, REGISTER, input[0], input[1], input[2]);
            assertEquals(input[3], dialogText());
        }
        fill(register, REGISTER, mobile, "secret1", "secret1");
        assertEquals("提示信息|注册成功", dialogText());
        ok();
        // Success stores the mobile and user type 1 and closes the register screen.
        assertEquals(mobile, pref("User_mobile"));
        assertEquals("1", pref("User_type"));
        assertTrue(register.isFinishing());

        // With the preferences cleared, the second registration with the same number can only be
        // refused as an existing account.
        context().getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear().commit();
        back(home);
        click(personalCentre(home).findViewById(R.id.button));
        register = next(home);
        fill(register, REGISTER, mobile, "secret1", "secret1");
        assertEquals("提示|该用户帐号已经存在", dialogText());
    }

    @Test
    public void loginRefusesThenKeepsTheUser() throws Exception {
        Activity home = launch();
        String mobile = register(home);
        context().getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear().commit();

        click(personalCentre(home).findViewById(R.id.login));
        Activity login = next(home);
        // The refusals cover an empty name, a 3-character password, an unregistered number from
        // newMobile and a wrong password for the real account.
        String[][] refused = {
                {"", "secret1", "用户名有误|不能为空"},
                {mobile, "123", "登录密码有误|至少为6位"},
                {newMobile(), "secret1", "错误|用户不存在"},
                {mobile, "secret9", "错误|密码错误"}};
        for (String[] input : refused) {
            fill(login, LOGIN, input[0], input[1]);
            assertEquals(input[2], dialogText());
        }
        fill(login, LOGIN, mobile, "secret1");
        assertEquals("提示信息|登录成功", dialogText());
        assertEquals(mobile, pref("User_mobile"));
        assertEquals("1", pref("User_type"));

        // The forgotten-password link on the login screen must open ForgetActivity.
        click(login.findViewById(R.id.forget_TextView));
        Activity forget = next(login);
        assertTrue(forget instanceof ForgetActivity);
        assertEquals("忘记密码", text(forget, R.id.title_text));
    }

    @Test
    public void personalCentreShowsTheUserTypeAndLogsOut() throws Exception {
        Activity home = launch();
        View centre = personalCentre(home);
        assertEquals("未注册", text(centre, R.id.personal_type));
        assertEquals("注册", text(centre, R.id.button));
        assertEquals(View.VISIBLE, centre.findViewById(R.id.login).getVisibility());

        String mobile = register(home);
        home = launch();
        centre = personalCentre(home);
        assertEquals("注册用户", text(centre, R.id.personal_type));
        assertEquals("授权", text(centre, R.id.button));
        assertEquals(View.GONE, centre.findViewById(R.id.login).getVisibility());
        ListView rows = centre.findViewById(R.id.list_view);
        // Adapter row 0 shows the mobile and row 2 the authorisation state; row 1 is the
        // password-change entry that passwordChangeChecksTheOldPassword opens.
        assertEquals(mobile, text(rows.getAdapter().getView(0, null, rows), R.id.item_value));
        assertEquals("未授权", text(rows.getAdapter().getView(2, null, rows), R.id.item_value));

        android.widget.RelativeLayout bar = centre.findViewById(R.id.title_layout);
        // The logout control is taken to be the last child of the title bar.
        click(bar.getChildAt(bar.getChildCount() - 1));
        assertEquals("提示信息|您确定要退出吗？", dialogText());
        ok();
        assertEquals("未注册", text(centre, R.id.personal_type));
        assertEquals(null, pref("User_type"));

        // VIP state comes from setVip plus a stored expiry time, and the centre shows only the day
        // part of that time followed by 过期.
        setVip(newMobile());
        context().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putString("com.beltetix.app.exercise.activity.User_vipvalidtime", "2027-06-30 00:00:00").commit();
        centre = personalCentre(launch());
        assertEquals("VIP用户", text(centre, R.id.personal_type));
        assertEquals("2027-06-30 过期", text(centre, R.id.expire_text));
    }

    @Test
    public void passwordChangeChecksTheOldPassword() throws Exception {
        Activity home = launch();
        String mobile = register(home);
        back(home);
        // Item 1 of the centre's list opens the password-change screen.
        clickItem((ListView) personalCentre(home).findViewById(R.id.list_view), 1);
        Activity change = next(home);
        int[] ids = {R.id.old_password_editText, R.id.password_editText, R.id.password2_editText};
        fill(change, ids, "wrong12", "secret2", "secret2");
        assertEquals("错误|原密码错误", dialogText());
        fill(change, ids, "secret1", "secret2", "secret2");
        assertEquals("提示信息|密码修改成功", dialogText());

        // After the change, a fresh login must reject the old password and accept the new one.
        context().getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear().commit();
        home = launch();
        click(personalCentre(home).findViewById(R.id.login));
        Activity login = next(home);
        fill(login, LOGIN, mobile, "secret1");
        assertEquals("错误|密码错误", dialogText());
        fill(login, LOGIN, mobile, "secret2");
        assertEquals("提示信息|登录成功", dialogText());
    }
}
