/*
 * Turns playlist text into a list of Channel records. parse first rejects HTML pages and turns an
 * HLS media playlist into one channel at the source URL. Otherwise it scans line by line: #EXTINF
 * and #EXTVLCOPT tags fill pending name, group and header state, and the next playable URL line
 * uses that state up. Plain "name,url" lines and "group,#genre#" section headers are also
 * accepted. freePlayable gates playback by project and channel position.
 */
package com.nornelia.catv.android;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlaylistParser {
    public static final int FREE_CHANNELS = 50;
    public static final class Channel {
        /**
         * A random id is made per construction, so parsing the same text twice gives different
         * ids.
         */
        public String id = UUID.randomUUID().toString();
        public String name, url, group; public int index;
        public Map<String,String> headers = new LinkedHashMap<>();
        public Channel(String name,String url,String group,int index){this.name=name;this.url=url;this.group=group;this.index=index;}
    }
    /**
     * Accepts only http or https URIs with a host and no user info. Any exception, such as a
     * malformed URI or a null value, yields false.
     */
    public static boolean playable(String value){try{URI u=URI.create(value.trim());return("http".equalsIgnoreCase(u.getScheme())||"https".equalsIgnoreCase(u.getScheme()))&&u.getHost()!=null&&u.getUserInfo()==null;}catch(Exception e){return false;}}
    /**
     * Returns the first double-quoted value of name=, matched case-insensitively, or "" when
     * absent, so callers test isEmpty.
     */
    private static String attr(String line,String name){Matcher m=Pattern.compile(Pattern.quote(name)+"=\"([^\"]*)\"",Pattern.CASE_INSENSITIVE).matcher(line);return m.find()?m.group(1):"";}
    /**
     * Skips commas inside quotes, so for #EXTINF:-1 group-title="a,b",News the comma before News
     * is found.
     */
    private static int commaNoQuote(String s){boolean q=false;for(int i=0;i<s.length();i++){if(s.charAt(i)=='"')q=!q;else if(s.charAt(i)==','&&!q)return i;}return -1;}
    public static List<Channel> parse(String text,String sourceUrl){
        if(text.trim().startsWith("<"))throw new IllegalArgumentException("链接返回网页，未找到有效播放列表");
        // HLS segments are fetched relative to the playlist, which is why a non-http source is
        // refused here.
        if(Pattern.compile("(?m)^#EXT-X-(?:TARGETDURATION|STREAM-INF|MEDIA-SEQUENCE|MEDIA|MAP|KEY|ENDLIST|PLAYLIST-TYPE):?",Pattern.CASE_INSENSITIVE).matcher(text).find()){
            if(!playable(sourceUrl))throw new IllegalArgumentException("本地 HLS 依赖其他文件，请使用网络 HLS 地址；本地频道列表支持 M3U / M3U8 / TXT");
            return new ArrayList<>(Collections.singletonList(new Channel("网络直播",sourceUrl,"网络",0)));
        }
        // The pending values carry from tag lines to the next URL line. The section group persists
        // until the next #genre# header.
        List<Channel> out=new ArrayList<>(); String pendingName="",pendingGroup="",group=""; Map<String,String>pendingHeaders=new LinkedHashMap<>();
        for(String raw:text.replace("\uFEFF","").split("\\r?\\n")){ String line=raw.trim(); if(line.isEmpty())continue;
            // Clearing the headers here drops any #EXTVLCOPT options that came before this
            // #EXTINF. substring(8) removes the eight characters of "referer=".
            if(line.startsWith("#EXTINF:")){int c=commaNoQuote(line);pendingName=c>=0?line.substring(c+1).trim():attr(line,"tvg-name");pendingGroup=attr(line,"group-title");pendingHeaders.clear();String ua=attr(line,"http-user-agent");String ref=attr(line,"http-referer");if(ref.isEmpty())ref=attr(line,"http-referrer");if(!ua.isEmpty())pendingHeaders.put("User-Agent",ua);if(!ref.isEmpty())pendingHeaders.put("Referer",ref);String httpHeader=attr(line,"http-header");if(httpHeader.toLowerCase(Locale.ROOT).startsWith("referer="))pendingHeaders.put("Referer",httpHeader.substring(8));}
            else if(line.startsWith("#EXTVLCOPT:")){String opt=line.substring(11);int e=opt.indexOf('=');if(e>0){String k=opt.substring(0,e).toLowerCase(Locale.ROOT);if(k.equals("http-user-agent"))pendingHeaders.put("User-Agent",opt.substring(e+1));if(k.equals("http-referrer")||k.equals("http-referer"))pendingHeaders.put("Referer",opt.substring(e+1));}}
            else if(!line.startsWith("#")){ if(line.endsWith(",#genre#")){group=line.substring(0,line.indexOf(','));continue;}
                String url=line;int c=line.indexOf(',');if(c>0&&!line.toLowerCase(Locale.ROOT).startsWith("http://")&&!line.toLowerCase(Locale.ROOT).startsWith("https://")){pendingName=line.substring(0,c).trim();url=line.substring(c+1).trim();}
                // Only User-Agent and Referer keys after '|' are kept. Each is URL-decoded and
                // stored under its key as written, and a failed decode is skipped. The remaining
                // URL is resolved against sourceUrl so relative paths work.
                int bar=url.indexOf('|');if(bar>0){for(String p:url.substring(bar+1).split("&")){int e=p.indexOf('=');if(e>0&&(p.substring(0,e).equalsIgnoreCase("User-Agent")||p.substring(0,e).equalsIgnoreCase("Referer"))){try{pendingHeaders.put(p.substring(0,e),URLDecoder.decode(p.substring(e+1),"UTF-8"));}catch(Exception ignored){}}}url=url.substring(0,bar);}try{url=URI.create(sourceUrl).resolve(url).toString();}catch(Exception ignored){}
                // Pending state resets only after a channel is added, so a rejected URL leaves the
                // name for the next line. The default names count from 1.
                if(playable(url)){Channel ch=new Channel(pendingName.isEmpty()?"频道 "+(out.size()+1):pendingName,url,pendingGroup.isEmpty()?group:pendingGroup,out.size());ch.headers.putAll(pendingHeaders);out.add(ch);pendingName="";pendingGroup="";pendingHeaders.clear();}
                // Throws when the 20001st channel is added.
                if(out.size()>20000)throw new IllegalArgumentException("播放列表超过 20000 个频道");
            }}
        if(out.isEmpty())throw new IllegalArgumentException("列表没有有效频道，支持 M3U、TXT 或直接视频网址");return out;}
    /**
     * Example: projectIndex 2 with channelIndex 49 is free, but channelIndex 50 needs vip.
     */
    public static boolean freePlayable(int projectIndex,int channelIndex,boolean vip){return vip||(projectIndex<3&&channelIndex<FREE_CHANNELS);}
}
