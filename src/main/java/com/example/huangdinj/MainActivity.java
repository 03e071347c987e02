/*
 * Shows a privacy-consent screen on first launch, then a searchable list of sentences taken from
 * the 素问 and 灵枢 chapter pages stored as assets, with a WebView that opens a whole chapter. Every
 * screen lives in one layout, and the code switches between them only by changing view visibility.
 * init loads all sentences before firstinit or secondinit runs, and dsplst, the list shown in the
 * ListView, is refilled by the search and cleared only in place. A marker file in the app's files
 * directory records consent, and islistv remembers whether the list or an article was shown last,
 * so the search tab can return to it.
 */
package com.example.huangdinj;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    //id索引
    private CheckBox swcheckbox, lscheckbox;
    private WebView webview;
    private Button btnss, startss, btnbt, btnyszc, btnyszc2;
    private EditText et;
    private ListView listv;
    private TextView yszctv, yszcnrtv, bttv, gzhtv, clkyszc;  //声明，点击了同意隐私政策后进入第二个界面
    private CheckBox checkbox;
    /**
     * Sentences from the 素问 pages, each in the form "素问 NN sentence", filled once by initData.
     */
    private final List<String> yuanwen = new ArrayList<String>();
    private final List<String> yuanwen2 = new ArrayList<String>();  //灵枢原文列表
    /**
     * The ArrayAdapter is built over this same list object, so updates must clear and refill it
     * and then call notifyDataSetChanged; assigning a new list would leave the ListView showing
     * the old one.
     */
    private List<String> dsplst = new ArrayList<String>();    //最终显示的文章列表
    /**
     * Search keywords split from the input on spaces; a sentence matches only if it contains every
     * one of them.
     */
    private List<String> keywl = new ArrayList<String>();   //最终的关键词列表
    private String filename;
    /**
     * 1 while the list and search controls are the current view, 0 while a chapter is open in the
     * WebView; the search-tab button reads it to restore the right one, and Back in the WebView
     * sets it to 1 again.
     */
    private int islistv = 1;
    private String linkstr;
    /**
     * Link text for the consent screen; onCreate attaches the policy URL to all four characters,
     * and firstinit puts it in clkyszc with LinkMovementMethod so a tap opens the link.
     */
    SpannableString ss = new SpannableString("隐私政策");
    private ClipboardManager mClipboardManager;
    private ClipData mClipData;

    /**
     * Order matters here: init must fill the view fields and dsplst before the consent check calls
     * firstinit or secondinit, which touch those fields, and before the adapter is bound to
     * dsplst.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);  //获得对应界面的控件的id
        init();

        linkstr = "https://app.example/privacy-policy";  //隐私政策链接
        ss.setSpan(new URLSpan(linkstr), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  //0~4位是4个汉字

        filename = "hdnj95.txt";  //判断是否第一次进入应用；第一次进入是隐私声明界面
        // Only the file's existence counts, not its contents; btnyszclst creates it when the user
        // agrees.
        File file = new File(getFilesDir(), filename);
        if (!file.exists())  //第一个界面，未同意隐私声明；否则进入第二个界面
        {
            firstinit();
        } else {
            secondinit();
        }

        // Listeners below refresh the list through this local adapter after they change dsplst in
        // place.
        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, dsplst);
        listv.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        //通过侦听条目项选择条目的方式，自动跳转至特定页面---------------
        AdapterView.OnItemClickListener listvonclklst = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String fn = dsplst.get(i);
                String fm = fn.substring(3, 5);
                String tmp = fn.substring(0, 2);
                int fk = Integer.parseInt(fm);
                String url = "";
                if (tmp.equals("素问")) {
                    url = "file:///android_asset/sw" + String.valueOf(fk) + ".html";
                } else if (tmp.equals("灵枢")) {
                    url = "file:///android_asset/ls" + String.valueOf(fk) + ".html";
                }
                // Hides the search controls and marks the article view as current before showing
                // the page; the focus request lets the WebView's key listener catch Back.
                listv.setVisibility(View.INVISIBLE);
                et.setVisibility(View.INVISIBLE);
                startss.setVisibility(View.INVISIBLE);
                swcheckbox.setVisibility(View.INVISIBLE);
                lscheckbox.setVisibility(View.INVISIBLE);
                islistv = 0;
                webview.loadUrl(url);
                webview.setVisibility(View.VISIBLE);
                webview.requestFocus();
            }
        };


        //长按列表条目复制条目内容
        AdapterView.OnItemLongClickListener listvlongclick = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Copies the whole item text, chapter prefix included; returning true consumes the
                // long press so the item's click does not also open the chapter.
                MainActivity.this.mClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                String showstr = dsplst.get(i);
                MainActivity.this.mClipData = ClipData.newPlainText("sousuo", showstr);
                MainActivity.this.mClipboardManager.setPrimaryClip(mClipData);
                Toast.makeText(MainActivity.this, "已经复制……", Toast.LENGTH_SHORT).show();
                return true;
            }
        };


        View.OnClickListener btnyszclst = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is only enabled while the box is checked (see cklst), and this check
                // guards it again. If createNewFile throws, the main screen still opens for this
                // session, but with no marker file the consent screen returns on the next launch.
                if (checkbox.isChecked()) {  //复选框被选中时，按键是合法的
                    File file = new File(getFilesDir(), filename);
                    try {
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    secondinit();
                }
            }
        };

        View.OnClickListener btnyszc2lst = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ends the whole process at once when the user declines, rather than finishing
                // just this activity.
                System.exit(0);
            }
        };

        //复选框是否被选中的侦听-----------------------------------------
        CompoundButton.OnCheckedChangeListener cklst = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Keeps the agree button's enabled state and colour in step with the box: blue and
                // pressable when checked, grey and disabled otherwise, matching the state
                // firstinit sets at start.
                if (checkbox.isChecked()) {
                    btnyszc.setEnabled(true);  //同意按键生效，变成可以按下
                    btnyszc.setBackgroundColor(Color.rgb(0, 91, 251));
                } else {
                    btnyszc.setEnabled(false);  //同意按键失效，无法按
                    btnyszc.setBackgroundColor(Color.rgb(160, 160, 160));
                }
            }
        };

        //关于按键的侦听-----------------------------------------------
        View.OnClickListener btnbtlst = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The about tab hides the keyboard and every search, list and WebView control,
                // then shows the about text. The two tab buttons swap enabled state so only the
                // tab not on screen can be pressed.
                InputMethodManager imm = (InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0); //强制隐藏键盘
                swcheckbox.setVisibility(View.INVISIBLE);
                lscheckbox.setVisibility(View.INVISIBLE);
                btnbt.setEnabled(false);
                btnss.setEnabled(true);
                startss.setVisibility(View.GONE);
                et.setVisibility(View.GONE);
                listv.setVisibility(View.GONE);
                bttv.setVisibility(View.VISIBLE);
                gzhtv.setText("点我复制公众号名称");
                gzhtv.setVisibility(View.VISIBLE);
                webview.setVisibility(View.INVISIBLE);
            }
        };

        //搜索按键的侦听-----------------------------------------------
        View.OnClickListener btnsslst = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returning to the search tab restores whichever view was current before the about
                // tab: the list with its controls when islistv is 1, otherwise the open chapter.
                if (islistv == 1) {
                    swcheckbox.setVisibility(View.VISIBLE);
                    lscheckbox.setVisibility(View.VISIBLE);
                    btnss.setEnabled(false);
                    btnbt.setEnabled(true);
                    startss.setVisibility(View.VISIBLE);
                    et.setVisibility(View.VISIBLE);
                    listv.setVisibility(View.VISIBLE);
                    webview.setVisibility(View.INVISIBLE);
                } else {
                    swcheckbox.setVisibility(View.INVISIBLE);
                    lscheckbox.setVisibility(View.INVISIBLE);
                    btnss.setEnabled(false);
                    btnbt.setEnabled(true);
                    startss.setVisibility(View.INVISIBLE);
                    et.setVisibility(View.INVISIBLE);
                    listv.setVisibility(View.INVISIBLE);
                    webview.setVisibility(View.VISIBLE);
                    webview.requestFocus();
                }
                bttv.setVisibility(View.GONE);
                gzhtv.setVisibility(View.GONE);
            }
        };


        //点击开始搜索按键，执行搜索的侦听-------------------
        View.OnClickListener startsslst = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0); //强制隐藏键盘--------------------------------------------
                // The input sets b to its own value only when it is one or two digits; anything
                // else, including empty text, sets b to 99, which falls outside 1–81 and leads to
                // the keyword search. For example "7" gives 7, "07" gives 7, "00" gives 0, and
                // "7a" gives 99.
                String sousuo = et.getText().toString().trim();  //去掉前后空格后的内容
                int b;  //用于判断搜索内容是否为1~81之间的数字，如果是，跳转到对应网页
                if (!sousuo.isEmpty()) {  //进一步提取出其中的数字并判断是否是1~81
                    if (sousuo.length() == 1 && Character.isDigit(sousuo.charAt(0))) {
                        b = Integer.parseInt(sousuo);  //将字符串转换为数字
                    } else if (sousuo.length() == 2 && Character.isDigit(sousuo.charAt(0)) && Character.isDigit(sousuo.charAt(1))) {
                        b = Integer.parseInt(sousuo);  //将字符串转换为数字
                    } else {
                        b = 99;
                    }
                } else {
                    b = 99;
                }

                keywl.clear();  //清除关键词列表
                String url = "";
                // Empty input resets the list to the 素问 sentences only; the 灵枢 sentences are not
                // re-added here.
                if (sousuo.equals("")) {  //搜索内容是空字符
                    Toast.makeText(MainActivity.this, "请输入关键字……", Toast.LENGTH_SHORT).show();
                    dsplst.clear();
                    dsplst.addAll(yuanwen);  //将原文部分加入短句列表中
                    adapter.notifyDataSetChanged();
                } else if (b > 0 && b < 82) {  //是1~81的数字时，直接跳转到1~81的原文页面
                    // A chapter number opens 素问 when its box is checked, even if 灵枢 is also
                    // checked; with neither box checked only the toast shows and url stays empty,
                    // so the view does not change.
                    if (swcheckbox.isChecked()) {
                        url = "file:///android_asset/sw" + String.valueOf(b) + ".html";
                    } else if (lscheckbox.isChecked()) {
                        url = "file:///android_asset/ls" + String.valueOf(b) + ".html";
                    } else {
                        Toast.makeText(MainActivity.this, "请先勾选《素问》或《灵枢》……", Toast.LENGTH_LONG).show();
                    }
                    if (!url.isEmpty()) {
                        webview.loadUrl(url);
                        webview.setVisibility(View.VISIBLE);
                        webview.requestFocus();
                        listv.setVisibility(View.INVISIBLE);
                        et.setVisibility(View.INVISIBLE);
                        startss.setVisibility(View.INVISIBLE);
                        swcheckbox.setVisibility(View.INVISIBLE);
                        lscheckbox.setVisibility(View.INVISIBLE);
                        islistv = 0;
                    }
                } else {
                    // Splits on spaces: the search starts at index 1 because sousuo is already
                    // trimmed, and trimming the rest drops any run of spaces. For "肝 脾  肾" keywl
                    // becomes [肝, 脾, 肾]; after the last word is added indexOf returns -1 and the
                    // loop ends.
                    int sa = 0;
                    while (sa != -1 && sousuo.length() > 0) {
                        sa = sousuo.indexOf(" ", 1);
                        if (sa != -1) {
                            String firstword = sousuo.substring(0, sa);  //提取前一个关键词
                            keywl.add(firstword);  //将前一个名词加入到列表中
                            sousuo = sousuo.substring(sa, sousuo.length()).trim();  //剩余部分去掉前后空格，继续拆分
                        } else {
                            keywl.add(sousuo);
                        }
                    }

                    List<String> resultlst = new ArrayList<String>();
                    resultlst.clear();   //比较结果列表，保存包含全部关键字的短句
                    // Results keep source order, with matching 素问 sentences before 灵枢 ones. If
                    // neither box is checked, nothing is searched, resultlst stays empty and the
                    // "nothing found" toast shows.
                    if (swcheckbox.isChecked()) {
                        for (String hdm : yuanwen) {
                            boolean hdmzt = true;  //用于判断字是否在短句中的变量
                            for (String kws : keywl) {
                                if (hdm.contains(kws)) {
                                    hdmzt = true;
                                } else {
                                    hdmzt = false;
                                    break;
                                }
                            }
                            if (hdmzt == true) {  //所有关键字都在短句中找到了，则将这一句加入resultlst数组
                                resultlst.add(hdm);
                            }
                        }
                    }

                    if (lscheckbox.isChecked()) {
                        for (String hdm : yuanwen2) {
                            boolean hdmzt = true;  //用于判断字是否在短句中的变量
                            for (String kws : keywl) {
                                if (hdm.contains(kws)) {
                                    hdmzt = true;
                                } else {
                                    hdmzt = false;
                                    break;
                                }
                            }
                            if (hdmzt == true) {  //所有关键字都在短句中找到了，则将这一句加入resultlst数组
                                resultlst.add(hdm);
                            }
                        }
                    }

                    // When nothing matches, the list keeps its previous contents instead of being
                    // emptied.
                    if (resultlst.isEmpty()) {
                        Toast.makeText(MainActivity.this, "什么也没找到……", Toast.LENGTH_LONG).show();
                    } else {
                        dsplst.clear();
                        dsplst.addAll(resultlst);
                        adapter.notifyDataSetChanged();
                    }
                }

            }
        };

        //点击公众号进行复制------------------------------------------
        View.OnClickListener gzhlst = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.mClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies a fixed account name rather than the text of the view that was tapped.
                MainActivity.this.mClipData = ClipData.newPlainText("gzhname", "示例公众号");
                MainActivity.this.mClipboardManager.setPrimaryClip(mClipData);
                Toast.makeText(MainActivity.this, "已经复制，请去微信粘贴……", Toast.LENGTH_LONG).show();
            }
        };


        //配置监听与按键的动作联系起来---------------------------
        listv.setOnItemClickListener(listvonclklst);
        listv.setOnItemLongClickListener(listvlongclick);
        btnyszc2.setOnClickListener(btnyszc2lst);
        btnyszc.setOnClickListener(btnyszclst);
        btnss.setOnClickListener(btnsslst);
        startss.setOnClickListener(startsslst);
        btnbt.setOnClickListener(btnbtlst);
        checkbox.setOnCheckedChangeListener(cklst);
        // The listener sits on the WebView, so it only gets keys while the WebView has focus; this
        // is why every path that shows a chapter calls requestFocus.
        webview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Back returns from the article to the list. Returning true consumes the key, so
                // the activity does not close while an article is shown; other keys go on to the page.
                if ((i == KeyEvent.KEYCODE_BACK) && (webview != null)) {
                    islistv = 1;
                    webview.setVisibility(View.INVISIBLE);
                    listv.setVisibility(View.VISIBLE);
                    et.setVisibility(View.VISIBLE);
                    startss.setVisibility(View.VISIBLE);
                    swcheckbox.setVisibility(View.VISIBLE);
                    lscheckbox.setVisibility(View.VISIBLE);
                    return true;
                }
                return false;
            }
        });

        gzhtv.setOnClickListener(gzhlst);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);  //设置输入法不自动弹出，跳转到应用时不自动弹出
    }


    /**
     * Shows the main screen with the list and search controls and the search tab already selected,
     * and hides every consent view. secondinit runs at launch once consent is recorded, and again
     * from the agree button.
     */
    private void secondinit() {
        swcheckbox.setVisibility(View.VISIBLE);
        lscheckbox.setVisibility(View.VISIBLE);
        listv.setVisibility(View.VISIBLE);  //显示条目
        btnss.setEnabled(false);  //“搜索”按键设为不可按
        startss.setVisibility(View.VISIBLE);  //显示开始搜索按键
        et.setVisibility(View.VISIBLE);  //搜索框显示出来
        yszctv.setVisibility(View.GONE);
        yszcnrtv.setVisibility(View.GONE);
        btnyszc.setVisibility(View.GONE);
        btnyszc2.setVisibility(View.GONE);
        clkyszc.setVisibility(View.GONE);
        checkbox.setVisibility(View.GONE);
        btnbt.setVisibility(View.VISIBLE);
        bttv.setVisibility(View.GONE);   //隐藏“关于”时用的文字
        btnss.setVisibility(View.VISIBLE);
        gzhtv.setVisibility(View.GONE);

        webview.setVisibility(View.INVISIBLE);
        // Preloads chapter 1 of 素问 while the WebView stays hidden, so the view already holds a
        // page before any item is chosen.
        webview.loadUrl("file:///android_asset/sw1.html");
        // Returning true after loading the URL in the same view keeps links clicked inside a
        // chapter in this WebView instead of handing them to another app.
        WebViewClient webviewclient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        };
        webview.setWebViewClient(webviewclient);

    }

    /**
     * Shows the consent text, checkbox, policy link and both buttons; the agree button starts
     * disabled and grey until the box is checked. The tabs, the WebView and the about views are
     * hidden.
     */
    private void firstinit() {
        yszctv.setVisibility(View.VISIBLE);
        yszcnrtv.setVisibility(View.VISIBLE);
        btnyszc.setVisibility(View.VISIBLE);
        btnyszc.setEnabled(false);
        btnyszc2.setVisibility(View.VISIBLE);
        clkyszc.setVisibility(View.VISIBLE);
        checkbox.setVisibility(View.VISIBLE);
        btnyszc.setBackgroundColor(Color.rgb(160, 160, 160));
        clkyszc.setText(ss);
        clkyszc.setMovementMethod(LinkMovementMethod.getInstance());

        btnbt.setVisibility(View.GONE);
        webview.setVisibility(View.GONE);
        btnss.setVisibility(View.GONE);
        bttv.setVisibility(View.GONE);
        gzhtv.setVisibility(View.GONE);
    }


    /**
     * Binds every view field and then builds the initial list, all 素问 sentences followed by all 灵枢
     * sentences. It must run before any other method here uses a view field.
     */
    private void init() {
        swcheckbox = findViewById(R.id.swcheckbox);
        lscheckbox = findViewById(R.id.lscheckbox);
        webview = findViewById(R.id.webview);
        btnss = findViewById(R.id.btnss);
        startss = findViewById(R.id.startss);
        et = findViewById(R.id.et);
        listv = findViewById(R.id.listv);

        btnbt = findViewById(R.id.about);
        yszctv = findViewById(R.id.yszc);
        yszcnrtv = findViewById(R.id.yszcnr);
        btnyszc = findViewById(R.id.btnyszc);
        btnyszc2 = findViewById(R.id.btnyszc2);
        clkyszc = findViewById(R.id.clkyszc);
        checkbox = findViewById(R.id.checkbox);

        bttv = findViewById(R.id.bttv);
        gzhtv = findViewById(R.id.gzhtv);

        initData();
        dsplst.clear();
        dsplst.addAll(yuanwen);
        dsplst.addAll(yuanwen2);
    }

    /**
     * Fills yuanwen (素问) and yuanwen2 (灵枢) from the chapter pages swN.html and lsN.html, in
     * chapter order, one item per sentence, such as "素问 05 <sentence>".
     */
    private void initData() {
        for (int i = 1; i < 82; i++) {
            // Zero-pads to two digits, so i = 5 gives "05" and the prefix "素问 05 ". The item click
            // handler reads the number back at positions 3 and 4, so the padding must stay.
            String num = (i < 10 ? "0" : "") + i;  //两位篇号，如05
            readchapter("sw" + i + ".html", "素问 " + num + " ", yuanwen);
            readchapter("ls" + i + ".html", "灵枢 " + num + " ", yuanwen2);
        }
    }

    /**
     * Adds each sentence of one page to lst. A sentence ends at 。 or at a line's end; blank ones
     * are skipped.
     */
    private void readchapter(String fn, String prefix, List<String> lst) {
        // The whole page is read into one string first, because an HTML tag can span several
        // source lines.
        StringBuilder page = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(fn), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                page.append(line).append("\n");
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //去掉网页标签，按行和句号拆分成短句
        for (String line : Html.fromHtml(page.toString()).toString().split("\n")) {
            for (String sentence : line.split("(?<=。)")) {
                // Pieces that are only whitespace are skipped, so blank lines and the empty text
                // of an unreadable page add nothing.
                if (!sentence.trim().isEmpty()) {
                    lst.add(prefix + sentence.trim());
                }
            }
        }
    }

}
