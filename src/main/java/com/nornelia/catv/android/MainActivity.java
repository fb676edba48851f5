/*
 * Builds a vertical screen with an address field, a load button, a status line, a channel list and
 * a video view. It reads a playlist from an http/https URL or a local file on a background thread
 * and hands the text to PlaylistParser. Parsed channels are posted back to the UI thread, stored
 * in channels and shown as rows, and tapping a row plays that channel if the free-tier check
 * passes. project holds the index of the last loaded address, and vip turns on only when an intent
 * asks for order verification and OrderServer reports payment; both feed the check in play.
 */
package com.nornelia.catv.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 加载频道列表，播放所选频道。
 */
public class MainActivity extends Activity {
    EditText address; TextView message; ListView list; VideoView video;
    /**
     * show replaces channels wholesale, and list positions index straight into it, so the adapter
     * rows and this list must stay in step.
     */
    List<PlaylistParser.Channel> channels=new ArrayList<>(); int project; boolean vip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);
        address=new EditText(this);address.setSingleLine();address.setHint("频道列表地址：http/https 或本地 M3U / M3U8 / TXT 文件");
        Button load=new Button(this);load.setText("加载");load.setOnClickListener(v->load(address.getText().toString().trim()));
        message=new TextView(this);list=new ListView(this);video=new VideoView(this);
        list.setOnItemClickListener((parent,view,position,id)->play(channels.get(position)));
        root.addView(address);root.addView(load);root.addView(message);
        // Width -1 is MATCH_PARENT; height 0 with weight 1 splits the leftover space equally
        // between list and video.
        root.addView(list,new LinearLayout.LayoutParams(-1,0,1));root.addView(video,new LinearLayout.LayoutParams(-1,0,1));
        setContentView(root);
        // Checking the launching intent here, and again in onNewIntent, lets a payment result
        // reach the activity whether it is created fresh or reused.
        verifyOrder(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest intent, so later reads see its extras.
        setIntent(intent);
        verifyOrder(intent);
    }

    void verifyOrder(Intent intent){
        // Intents without the flag leave vip and the message untouched, and nothing here ever sets
        // vip back to false.
        if(!intent.getBooleanExtra("verify_wechat_order",false))return;
        if(OrderServer.isPaid()){vip=true;message.setText("支付成功，已开通 VIP");}else message.setText("未查询到支付，VIP 未开通");
    }

    void load(String a){
        message.setText("正在加载…");
        new Thread(()->{
            // Addresses that PlaylistParser accepts as playable are opened as URLs; anything else
            // is treated as a file, and file: URIs go through File(URI) so their escapes are
            // decoded into a path.
            try(InputStream in=PlaylistParser.playable(a)?new URL(a).openStream():new FileInputStream(a.startsWith("file:")?new File(URI.create(a)):new File(a))){
                // Reads the whole stream into memory in 8 KB chunks until read reports end of
                // stream.
                ByteArrayOutputStream b=new ByteArrayOutputStream();byte[]buf=new byte[8192];for(int n;(n=in.read(buf))>0;)b.write(buf,0,n);
                List<PlaylistParser.Channel> out=PlaylistParser.parse(new String(b.toByteArray(),StandardCharsets.UTF_8),a);
                // project changes only after a successful parse, on the UI thread, so a failed
                // load keeps the previous project index while show empties the list.
                runOnUiThread(()->{project=project(a);show(out,"已加载 "+out.size()+" 个频道");});
            }catch(Exception e){runOnUiThread(()->show(new ArrayList<>(),e instanceof IllegalArgumentException?e.getMessage():"无法读取列表："+e));}
        }).start();
    }

    // Each distinct address is a project, indexed in the order first loaded.
    int project(String a){
        SharedPreferences p=getSharedPreferences("projects",MODE_PRIVATE);
        // A new address gets the current entry count as its index, so with 3 stored addresses a
        // fourth gets 3; apply updates the in-memory map at once, so the getInt below already sees
        // it.
        if(!p.contains(a))p.edit().putInt(a,p.getAll().size()).apply();
        return p.getInt(a,0);
    }

    void show(List<PlaylistParser.Channel> out,String text){
        channels=out;message.setText(text);List<String> rows=new ArrayList<>();
        // A channel with group 央视 and name CCTV becomes the row "央视 · CCTV"; an empty group leaves
        // just the name.
        for(PlaylistParser.Channel c:out)rows.add(c.group.isEmpty()?c.name:c.group+" · "+c.name);
        list.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_list_item_1,rows));
    }

    void play(PlaylistParser.Channel c){
        // Index 3 or higher (the fourth list onward) gets the list-limit text; lower indexes get
        // the per-list limit text built from FREE_CHANNELS.
        if(!PlaylistParser.freePlayable(project,c.index,vip)){message.setText(project>2?"免费版只能播放前 3 个频道列表，请开通 VIP":"免费版每个列表只能播放前 "+PlaylistParser.FREE_CHANNELS+" 个频道，请开通 VIP");return;}
        message.setText("正在播放："+c.name);
        // Headers parsed from the playlist go to VideoView together with the stream URI.
        video.setVideoURI(Uri.parse(c.url),c.headers);video.start();
    }
}
