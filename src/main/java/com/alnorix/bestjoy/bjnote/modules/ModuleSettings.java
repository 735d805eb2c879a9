/*
 * Builds a fixed catalog of home-screen modules, each pairing a view id, an icon drawable and a
 * label string, and places them into a parent ViewGroup. A static block turns three index-aligned
 * arrays into Module records held in a map keyed by view id. installModule looks entries up
 * through the INDEX_ constants and hands them to ModuleViewFactory, which inflates one- or
 * two-column rows under the parent. The single shared instance comes from getInstance, and
 * clearModule empties the parent so installModule can build the rows again.
 */
package com.alnorix.bestjoy.bjnote.modules;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.alnorix.bestjoy.bjnote.DebugLogger;
import com.alnorix.bestjoy.bjnote.R;

import java.util.HashMap;

public class ModuleSettings {

    private static final String TAG = "ModuleSettings";
    private Context mContext;
    /**
     * Describes one module by its label string resource, icon drawable resource and view id; NoId
     * (-1) marks an absent value, which TwoModuleView checks before setting an icon or a label.
     */
    public static class Module {
        public static final int NoId = -1;
        public int mLabelResId = NoId;
        public int mIconResId = NoId;
        public int mId = NoId;
        public Module(int lableId, int iconId, int viewId) {
            mLabelResId = lableId;
            mIconResId = iconId;
            mId = viewId;
        }
    }
    
    /**
     * Positions into the three parallel arrays below; for example INDEX_MODUE_EXCHANGE = 4 selects
     * R.id.app_module_exchange_btn, R.drawable.exchange_icon and R.string.module_label_exchange
     * together.
     */
    public static final int INDEX_MODUE_SCAN = 0;
    public static final int INDEX_MODUE_BID_INPUT = 1;
    public static final int INDEX_MODUE_SEND_CONTACT = 2;
    public static final int INDEX_MODUE_RECEIVE_CONTACT = 3;
    public static final int INDEX_MODUE_EXCHANGE = 4;
    public static final int INDEX_MODUE_LOGIN = 5;
    public static final int INDEX_MODUE_FIND_SERVICE = 6;
    public static final int INDEX_MODUE_VERIFY_PRODUCT = 7;
    public static final int INDEX_MODUE_QR_GEN = 8;
    public static final int INDEX_MODUE_LAQUANZI = 9;
    public static final int INDEX_MODUE_MYCARD = 10;
    public static final int INDEX_MODUE_RESTORE_ADDRESSBOOK = 11;
    public static final int INDEX_MODUE_BACKUP_ADDRESSBOOK = 12;
    public static final int INDEX_MODUE_ZHT = 13;

    /**
     * Ids given to the module views and also the keys of mModuleMap, so one shared click listener
     * can tell modules apart by the clicked view's getId().
     */
    public static final int MODULE_IDS[] = {
        R.id.app_module_image_scan_btn,
        R.id.app_module_bid_input_btn,
        R.id.app_module_send_btn,
        R.id.app_module_receive_btn,
        R.id.app_module_exchange_btn,
        R.id.app_module_login_btn,
        R.id.app_module_find_service_btn,
        R.id.app_module_verify_btn,
        R.id.app_module_qr_btn,
        R.id.app_module_laquanzi_btn,
        R.id.app_module_mycard_btn,
        R.id.app_module_restore_addressbook_btn,
        R.id.app_module_backup_addressbook_btn,
        R.id.app_module_zht_btn
        };
    
    
    /**
     * MODULE_ICONS and MODULE_LABLES must have at least this many entries in the same order, or
     * the static block throws ArrayIndexOutOfBoundsException while the class loads.
     */
    public static final int MODULES_COUNT = MODULE_IDS.length;
    
    public final static int MODULE_ICONS[] = {
        R.drawable.scan_icon,
        R.drawable.bid_icon,
        R.drawable.send_icon,
        R.drawable.receive_icon,
        R.drawable.exchange_icon,
        R.drawable.login_icon,
        R.drawable.find_service_icon,
        R.drawable.security_icon,
        R.drawable.qr_icon,
        R.drawable.laquanzi_icon,
        R.drawable.mycard_icon,
        R.drawable.restore_addressbook_icon,
        R.drawable.backup_addressbook_icon,
        R.drawable.zht_icon
        };
    
    public final static int MODULE_LABLES[] = {
        R.string.module_label_scan,
        R.string.module_label_bid_input,
        R.string.module_label_send_contact,
        R.string.module_label_receive_contact,
        R.string.module_label_exchange,
        R.string.module_label_login, 
        R.string.module_label_find_service,
        R.string.module_label_verify,
        R.string.module_label_settings,
        R.string.module_label_laquanzi,
        R.string.module_label_mycard,
        R.string.module_label_restore_addressbook,
        R.string.module_label_backup_addressbook,
        R.string.module_label_zht
        };
    /**
     * Filled once by the static block; a duplicate id in MODULE_IDS would make the later entry
     * replace the earlier one.
     */
    private static HashMap<Integer, Module> mModuleMap = new HashMap<Integer, Module>(MODULES_COUNT);

    public static boolean MODULE_WEATHER_ENABLE = false;
    public static boolean MODULE_NOTE_ENABLE = false;
    public static boolean MODULE_PHOTO_ENABLE = false;
    public static boolean MODULE_CONTACT_MEMO_ENABLE = false;
    public static boolean MODULE_GPS_ENABLE = false;
    
    static {
        // Runs during class loading, before INSTANCE below is created, because static initializers
        // run in text order, so the map is already full when getInstance returns.
        for (int i=0; i < MODULE_IDS.length; i++) {
            mModuleMap.put(MODULE_IDS[i], new Module(MODULE_LABLES[i], MODULE_ICONS[i], MODULE_IDS[i]));
        }
    }
    
    /**
     * Eager singleton created during class loading; the private constructor keeps other classes
     * from making more instances.
     */
    public static ModuleSettings INSTANCE = new ModuleSettings();
    
    public static ModuleSettings getInstance() {
        return INSTANCE;
    }
    private ModuleSettings() {
        
    }
    
    /**
     * Stores the context on the shared instance, replacing any earlier one.
     */
    public void setContext(Context context) {
        mContext = context;
    }
    
    /**
     * Creates eight rows under viewParent in this fixed order: my card with label, scan and bid
     * input, send and receive contact, login, exchange and laquanzi, restore and backup address
     * book, ZHT, then verify and QR. Every row gets the same listener, so that listener has to
     * branch on the clicked view's id.
     */
    public void installModule(ViewGroup viewParent, View.OnClickListener moduleClickListener) {
        
        // The map is keyed by view id, hence the lookup through MODULE_IDS[index]; a missing key
        // yields null, and TwoModuleView or SingleModuleView throws NullPointerException when
        // reading its fields.
        ModuleViewFactory.ModuleView view = ModuleViewFactory.createSingleModuleViewWithLabel(viewParent, mModuleMap.get(MODULE_IDS[INDEX_MODUE_MYCARD]), true);
        // The listener is set only after creation because the overrides forward it to child views
        // that exist only once initView has run.
        view.setOnClickListener(moduleClickListener);

        DebugLogger.logD(TAG, "installModule scanSearch and inputSearch");
        view = ModuleViewFactory.createTwoModuleView(viewParent, mModuleMap.get(MODULE_IDS[INDEX_MODUE_SCAN]), 
                mModuleMap.get(MODULE_IDS[INDEX_MODUE_BID_INPUT]));
        view.setOnClickListener(moduleClickListener);
        

        DebugLogger.logD(TAG, "installModule sendContact and receiveContact");
        view = ModuleViewFactory.createTwoModuleView(viewParent, mModuleMap.get(MODULE_IDS[INDEX_MODUE_SEND_CONTACT]), 
                mModuleMap.get(MODULE_IDS[INDEX_MODUE_RECEIVE_CONTACT]));
        view.setOnClickListener(moduleClickListener);
        
        DebugLogger.logD(TAG, "installModule login");
        view = ModuleViewFactory.createSingleModuleView(viewParent, mModuleMap.get(MODULE_IDS[INDEX_MODUE_LOGIN]));
        view.setOnClickListener(moduleClickListener);
        
        DebugLogger.logD(TAG, "installModule exchange card and laquanzi");
        view = ModuleViewFactory.createTwoModuleView(viewParent, mModuleMap.get(MODULE_IDS[INDEX_MODUE_EXCHANGE]), 
                mModuleMap.get(MODULE_IDS[INDEX_MODUE_LAQUANZI]));
        view.setOnClickListener(moduleClickListener);
        

        DebugLogger.logD(TAG, "installModule restore addressbook and backup addressbook");
        view = ModuleViewFactory.createTwoModuleView(viewParent, mModuleMap.get(MODULE_IDS[INDEX_MODUE_RESTORE_ADDRESSBOOK]), 
                mModuleMap.get(MODULE_IDS[INDEX_MODUE_BACKUP_ADDRESSBOOK]));
        view.setOnClickListener(moduleClickListener);

        DebugLogger.logD(TAG, "installModule ZHT");
        view = ModuleViewFactory.createSingleModuleView(viewParent, mModuleMap.get(MODULE_IDS[INDEX_MODUE_ZHT]));
        view.setOnClickListener(moduleClickListener);
        
        DebugLogger.logD(TAG, "installModule verify and qr");
        view = ModuleViewFactory.createTwoModuleView(viewParent, mModuleMap.get(MODULE_IDS[INDEX_MODUE_VERIFY_PRODUCT]), 
                mModuleMap.get(MODULE_IDS[INDEX_MODUE_QR_GEN]));
        view.setOnClickListener(moduleClickListener);
        
    }
    
    /**
     * Removes every child of viewParent, including views that other code added, not only the
     * module rows.
     */
    public void clearModule(ViewGroup viewParent) {
        viewParent.removeAllViews();
    }
}
