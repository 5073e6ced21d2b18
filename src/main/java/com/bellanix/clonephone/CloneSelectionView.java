/*
 * Builds the screen where the user picks which data categories to transfer, and optionally which
 * individual apps. The constructor drops the "files" category, lays out one checkable row per
 * remaining category, and registers listeners that all funnel into refresh(). refresh() recomputes
 * the selection, item count and byte total, and updates the summary, the send button and the
 * select-all label. The view shares state with the app picker through appPackages, which starts
 * with every app selected. Pressing send locks every control and hands the chosen category ids and
 * a copy of the package set to Actions.send.
 */
package com.bellanix.clonephone;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class CloneSelectionView extends LinearLayout {

  /**
   * Callbacks to the host: back() is wired to the app bar; send() receives the selected category
   * ids in display order and the chosen app package names.
   */
  interface Actions {
    void back();
    void send(Set<String> selected, Set<String> packages);
  }

  /**
   * Packed ARGB colour ints; they are negative because the alpha byte sets the sign bit.
   */
  private static final int BLUE = CloneDesign.BLUE, INK = CloneDesign.INK, MUTED = CloneDesign.MUTED;
  /**
   * checks maps category id to its checkbox in insertion order, so selection() returns ids in the
   * same order as the rows on screen.
   */
  private final Activity activity; private final List<UsbCloneProtocol.Category> categories; private final LinkedHashMap<String, CheckBox> checks = new LinkedHashMap<>();
  /**
   * appPackages is the live app choice: it is filled with every app here and replaced wholesale by
   * the picker callback.
   */
  private final List<CloneAppPicker.App> apps; private final Set<String> appPackages = new LinkedHashSet<>(); private final boolean allowIndividualAppChoice;
  private TextView summary, appsInfo, appsAction; private Button send, all;

  CloneSelectionView(Activity activity, List<UsbCloneProtocol.Category> categories, List<CloneAppPicker.App> apps, Actions actions) {
    // Individual app choice is on by default, and the status line falls back to a localized
    // "connection ready" text.
    this(activity, categories, apps, actions, true, wordsStatic("پەیوەندی ئامادەیە", "Connection ready", "الاتصال جاهز"));
  }

  CloneSelectionView(Activity activity, List<UsbCloneProtocol.Category> source, List<CloneAppPicker.App> apps, Actions a, boolean individualApps, String status) {
    super(activity);
    this.activity = activity;
    categories = new java.util.ArrayList<>();
    // The "files" category never gets a row, so it can never be selected or counted in the
    // summary.
    for (UsbCloneProtocol.Category c : source) if (!"files".equals(c.id)) categories.add(c);
    this.apps = apps;
    for (CloneAppPicker.App app : apps) appPackages.add(app.packageName);
    allowIndividualAppChoice = individualApps;
    setOrientation(VERTICAL); setLayoutDirection(UiText.direction()); setBackgroundColor(CloneDesign.BG); setPadding(dp(18), dp(8), dp(18), dp(14));

    // If the package lookup throws, the version stays empty and the app bar is still built.
    String version = ""; try { PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0); version = info.versionName; } catch (Exception ignored) {}
    addView(CloneDesign.appBar(activity, version, a::back, null), new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
    addView(CloneDesign.steps(activity, 2), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    LinearLayout bar = new LinearLayout(activity); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setMinimumHeight(dp(60)); addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
    bar.addView(text(words("هەڵبژاردنی داتا", "Select data", "اختيار البيانات"), 24, INK, true), new LayoutParams(0,LayoutParams.WRAP_CONTENT,1));
    all = new Button(activity); all.setAllCaps(false); all.setTextSize(13); all.setTextColor(BLUE); all.setBackgroundColor(Color.TRANSPARENT); bar.addView(all, new LayoutParams(LayoutParams.WRAP_CONTENT,dp(48)));

    TextView statusView = text(status, 13, -15304626, true); statusView.setPadding(dp(14), dp(12), dp(14), dp(12)); statusView.setCompoundDrawablePadding(dp(8)); statusView.setBackground(box(-1443857,14)); addView(statusView,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
    TextView intro = text(words("ئەو داتایانە هەڵبژێرە کە دەیانگوازیتەوە.", "Choose the data to transfer.", "اختر البيانات التي تريد نقلها."), 14, MUTED, false); intro.setPadding(0,dp(14),0,dp(10)); addView(intro);
    ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true); addView(scroll,new LayoutParams(LayoutParams.MATCH_PARENT,0,1));
    LinearLayout list = new LinearLayout(activity); list.setOrientation(VERTICAL); scroll.addView(list);

    for (UsbCloneProtocol.Category c : categories) {
      LinearLayout row=new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(14), dp(16), dp(12), dp(16)); row.setBackground(CloneDesign.surface(activity,Color.WHITE,CloneDesign.LINE,22));
      // The icon background keeps the accent's RGB and replaces its alpha with 0x16, giving a
      // faint tint of the same colour.
      ImageView icon=new ImageView(activity); icon.setImageResource(icon(c.id)); icon.setColorFilter(accent(c.id)); icon.setPadding(dp(12),dp(12),dp(12),dp(12)); icon.setBackground(box(0x16000000|(accent(c.id)&0xffffff),16)); icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); row.addView(icon,new LayoutParams(dp(52),dp(52)));
      LinearLayout text=new LinearLayout(activity); text.setOrientation(VERTICAL); text.setPadding(dp(14),0,dp(8),0); row.addView(text,new LayoutParams(0,LayoutParams.WRAP_CONTENT,1)); text.addView(text(name(c.id),16,INK,true));
      // An empty category shows "No accessible data". Otherwise the text shows the count, and the
      // size only when bytes is non-negative, because negative bytes mean the size is unknown.
      TextView count=text(c.count==0 ? words("داتای بەردەست نییە", "No accessible data", "لا توجد بيانات متاحة") : c.count+words(" دانە", " items", " عنصر")+(c.bytes>=0 ? "  ·  "+CloneDesign.ltr(TransferStats.size(c.bytes)) : ""),12,MUTED,false); count.setPadding(0,dp(5),0,0); text.addView(count);
      // The picker result replaces appPackages. The apps checkbox then follows whether any app was
      // picked, so an empty pick unchecks the category.
      if("apps".equals(c.id)) { appsInfo=count; if(allowIndividualAppChoice) { appsAction=text(words("هەڵبژاردنی ئەپەکان  ›", "Choose individual apps  ›", "اختيار التطبيقات  ›"),13,BLUE,true); appsAction.setPadding(0,dp(10),0,dp(8)); text.addView(appsAction); appsAction.setOnClickListener(v->CloneAppPicker.show(activity,apps,appPackages,selected->{appPackages.clear(); appPackages.addAll(selected); CheckBox check=checks.get("apps"); if(check!=null)check.setChecked(!selected.isEmpty()); refresh();})); } }
      // Categories with a zero count start unchecked and disabled. Disabled boxes are skipped by
      // selection(), select-all and the row click.
      CheckBox check=new CheckBox(activity); check.setButtonTintList(ColorStateList.valueOf(BLUE)); check.setChecked(c.count>0); check.setEnabled(c.count>0); check.setContentDescription(name(c.id)); row.addView(check,new LayoutParams(dp(48),dp(48))); checks.put(c.id,check);
      LayoutParams rp=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT); rp.bottomMargin=dp(12); list.addView(row,rp); row.setAlpha(c.count>0?1:.5f);
      // Every checkbox change repaints its row and calls refresh(), so the summary and buttons
      // always match the boxes.
      row.setOnClickListener(v->{if(check.isEnabled())check.setChecked(!check.isChecked());}); check.setOnCheckedChangeListener((b,checked)->{row.setBackground(CloneDesign.surface(activity,checked?CloneDesign.PALE:Color.WHITE,checked?-4668161:CloneDesign.LINE,22));refresh();});
      // The initial setChecked ran before the listener was attached, so the checked background
      // must be applied here by hand.
      if(check.isChecked())row.setBackground(CloneDesign.surface(activity,CloneDesign.PALE,-4668161,22));
    }
    LinearLayout bottom=new LinearLayout(activity); bottom.setOrientation(VERTICAL); bottom.setPadding(0,dp(12),0,0); addView(bottom,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
    summary=text("",14,INK,true); summary.setPadding(0,0,0,dp(10)); bottom.addView(summary); send=new Button(activity); send.setAllCaps(false); send.setText(words("دەستپێکردنی گواستنەوە","Start transfer","بدء النقل")); send.setTextColor(Color.WHITE); send.setTextSize(16); send.setTypeface(null,Typeface.BOLD); CloneDesign.button(send,true); bottom.addView(send,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
    // Disabling every control before calling send stops a second tap from starting another
    // transfer. appPackages is copied so later picker changes cannot alter what was sent.
    send.setOnClickListener(v->{Set<String> s=selection(); if(!s.isEmpty()){send.setEnabled(false);all.setEnabled(false);for(CheckBox c:checks.values())c.setEnabled(false);a.send(s,new LinkedHashSet<>(appPackages));}});
    // If every enabled box is already checked, this clears them all; otherwise it checks them all.
    // Each setChecked triggers its own refresh through the listener.
    all.setOnClickListener(v->{boolean every=true;for(CheckBox c:checks.values()) if(c.isEnabled()&&!c.isChecked())every=false;for(CheckBox c:checks.values()) if(c.isEnabled()) c.setChecked(!every);refresh();});
    refresh();
  }

  /**
   * The apps category counts only when individual choice is off or at least one package is picked.
   * A checked apps box with an empty pick is left out.
   */
  private Set<String> selection(){Set<String> s=new LinkedHashSet<>();for(java.util.Map.Entry<String,CheckBox> e:checks.entrySet()) if(e.getValue().isEnabled()&&e.getValue().isChecked()&&(!"apps".equals(e.getKey())||!allowIndividualAppChoice||!appPackages.isEmpty()))s.add(e.getKey());return s;}
  /**
   * The guard covers any call made before the bottom views exist. Example: photos (10 items, 2000
   * bytes), documents (3 items, bytes -1) and apps with 2 of 5 picked at 100 and 300 bytes give 15
   * items and 2400 bytes, with unknown set to true by documents.
   */
  private void refresh(){if(summary==null||send==null||all==null)return;Set<String> s=selection();long bytes=0,items=0;boolean unknown=false,every=true;for(UsbCloneProtocol.Category c:categories)if(c.count>0&&!s.contains(c.id))every=false;for(UsbCloneProtocol.Category c:categories)if(s.contains(c.id)) if("apps".equals(c.id)&&allowIndividualAppChoice){items+=appPackages.size();for(CloneAppPicker.App app:apps)if(appPackages.contains(app.packageName))bytes+=app.bytes;} else{items+=c.count;if(c.bytes<0)unknown=true;else bytes+=c.bytes;}
    // Shows the picked and total app counts and the size of the picked apps only, for example "2 /
    // 5 apps · 400 bytes", formatted by TransferStats.size.
    if(appsInfo!=null&&allowIndividualAppChoice){long selected=0;for(CloneAppPicker.App app:apps)if(appPackages.contains(app.packageName))selected+=app.bytes;appsInfo.setText(appPackages.size()+" / "+apps.size()+words(" دانە"," apps"," تطبيق")+"  ·  "+CloneDesign.ltr(TransferStats.size(selected)));}
    // The trailing "+" marks a total that leaves out categories whose size is unknown.
    summary.setText(items+words(" دانە هەڵبژێردراوە"," items selected"," عنصر محدد")+"  ·  "+CloneDesign.ltr(TransferStats.size(bytes))+(unknown?" +":""));
    send.setEnabled(!s.isEmpty());send.setAlpha(send.isEnabled()?1:.45f);all.setText(every?words("لابردنی هەموو","Clear all","إلغاء الكل"):words("هەڵبژاردنی هەموو","Select all","تحديد الكل"));}
  /**
   * An id with no case is shown as the raw id.
   */
  static String name(String id){switch(id){case"photos":return UiText.t(16);case"videos":return UiText.t(18);case"audio":return UiText.t(20);case"apps":return UiText.t(22);case"contacts":return UiText.t(24);case"calls":return UiText.t(229);case"sms":return UiText.t(230);case"documents":return"en".equals(UiText.language())?"Documents":("ar".equals(UiText.language())?"المستندات":"بەڵگەنامەکان");case"files":return UiText.t(26);default:return id;}}
  /**
   * Any id without its own drawable, including "files", uses the files icon.
   */
  private int icon(String id){switch(id){case"photos":return R.drawable.clone_category_photos;case"videos":return R.drawable.clone_category_videos;case"audio":return R.drawable.clone_category_audio;case"apps":return R.drawable.clone_category_apps;case"contacts":return R.drawable.clone_category_contacts;case"calls":return R.drawable.clone_category_calls;case"sms":return R.drawable.clone_category_sms;case"documents":return R.drawable.clone_category_documents;default:return R.drawable.clone_category_files;}}
  private int accent(String id){switch(id){case"photos":return -14326805;case"videos":return -8635667;case"audio":return -2414729;case"apps":return -16215630;case"contacts":return -16411031;case"calls":return -15293622;case"sms":return -11581723;default:return -2525434;}}
  /**
   * Any language other than "en" or "ar" falls back to the ckb text. dp() rounds scaled pixels to
   * the nearest integer.
   */
  private String words(String ckb,String en,String ar){return "en".equals(UiText.language())?en:("ar".equals(UiText.language())?ar:ckb);
}private static String wordsStatic(String ckb,String en,String ar){return "en".equals(UiText.language())?en:("ar".equals(UiText.language())?ar:ckb);} private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}private GradientDrawable box(int c,int r){GradientDrawable d=new GradientDrawable();d.setColor(c);d.setCornerRadius(dp(r));return d;}private TextView text(String s,int sp,int c,boolean b){return CloneDesign.text(activity,s,sp,c,b);}
}
