/*
 * Runs saved-deal database operations off the calling thread through AsyncTask subclasses, each of
 * which wraps one DealSavedDao call. Each public method fetches the DAO from
 * DealSavedDB.getDatabase and starts one task. The count, existence and list reads block the
 * caller on get() until the result arrives, while the save, the reminder update and the deletes
 * return at once. AsyncTask.execute queues tasks on one serial executor, so operations run in the
 * order they are started.
 */
package com.drabelix.aussiebargain.aussiebargain.saveDeal;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

/*
This class acts as the Service, as such it will follow Singleton Pattern.
All CRUD operations for Saved Deals will pass through here.
 */
public class DBService {
    //Singleton Instance
    public static DBService dbService;
    /**
     * A null Boolean becomes the string null, which parseBoolean reads as false; true stays true.
     */
    static boolean getPrimitive(Boolean input) {
        return Boolean.parseBoolean(""+input);
    }

    //Singleton getter method
    public static DBService getDbService() {
        // The instance is made on the first call and reused after that.
        if (dbService == null) {
            dbService = new DBService();
        }
        return dbService;
    }

    //Check number of saved deal
    public Integer checkNoOfDeal(Context context) throws ExecutionException, InterruptedException {
        DealSavedDao dealSavedDao = DealSavedDB.getDatabase(context).dealSavedDao();
        // get() holds the calling thread until the count is back; a failing query surfaces as
        // ExecutionException and an interrupted wait as InterruptedException.
        return new checkNoDealAsync(dealSavedDao).execute().get();
    }

    //Update deal reminder
    public void updateReminderTime(Context context, DealSaved newItem) {
        DealSavedDao dealSavedDao = DealSavedDB.getDatabase(context).dealSavedDao();
        // Returns before the update runs and gives no completion signal; a later read through this
        // class still runs after it on the serial executor.
        new updateReminderAsync(dealSavedDao).execute(newItem);
    }

    //Delete a deal with saveUUID
    public void deleteOneDeal(Context context, String saveUUID) {
        DealSavedDao dealSavedDao = DealSavedDB.getDatabase(context).dealSavedDao();
        new deleteOneAsync(dealSavedDao).execute(saveUUID);
    }

    //Delete all Saved Deals
    public void deleteAllSaved(Context context) {
        DealSavedDao dealSavedDao = DealSavedDB.getDatabase(context).dealSavedDao();
        new deleteAllSaved(dealSavedDao).execute();
    }

    //Check if Deal exists in database
    public boolean checkIfDealExists(String dealId, Context context) throws ExecutionException, InterruptedException {
        DealSavedDao dealSavedDao = DealSavedDB.getDatabase(context).dealSavedDao();
        // getPrimitive turns a null result into false instead of failing on unboxing.
        return getPrimitive(new checkIfDealAsync(dealSavedDao).execute(dealId).get());
    }

    //Get All Saved Deals
    public List<DealSaved> getAllDeal(Context context) throws ExecutionException, InterruptedException {
        DealSavedDao dealSavedDao = DealSavedDB.getDatabase(context).dealSavedDao();
        // Rows come newest saveTime first; SQLite places rows with a null saveTime last in
        // descending order.
        return new getAllDealAsync(dealSavedDao).execute().get();
    }


    //Save One Deal
    public void saveOneDeal(DealSaved dealSaved, Context context) {
        DealSavedDao dealSavedDao = DealSavedDB.getDatabase(context).dealSavedDao();
        // The insert ignores conflicts, so saving a deal whose saveUUID is already stored keeps
        // the old row and reports nothing.
        new saveOneDealAsync(dealSavedDao).execute(dealSaved);
    }

    //Checks number of saved deals
    private static class checkNoDealAsync extends AsyncTask<Void, Void, Integer> {
        private DealSavedDao dealSavedDao;

        checkNoDealAsync(DealSavedDao dealSavedDao) {
            this.dealSavedDao = dealSavedDao;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return dealSavedDao.noOfDeal();
        }
    }

    /**
     * Uses only the first argument, writing its reminder flag and saveTime to the row with the
     * same saveUUID and leaving the other columns; with no such row nothing changes.
     */
    private static class updateReminderAsync extends AsyncTask<DealSaved, Void, Void>{
        private DealSavedDao dealSavedDao;

        updateReminderAsync(DealSavedDao dealSavedDao) {
            this.dealSavedDao = dealSavedDao;
        }

        @Override
        protected Void doInBackground(DealSaved... dealSaveds) {
            String saveUUID = dealSaveds[0].getSaveUUID();
            boolean saveReminder = dealSaveds[0].isSaveReminder();
            Date saveTime = dealSaveds[0].getSaveTime();

            dealSavedDao.updateDealReminder(saveUUID, saveReminder, saveTime);
            return null;
        }
    }

    /**
     * Deletes by primary key; an unknown UUID deletes nothing.
     */
    private static class deleteOneAsync extends AsyncTask<String, Void, Void>{
        private DealSavedDao dealSavedDao;

        deleteOneAsync(DealSavedDao dealSavedDao) {
            this.dealSavedDao = dealSavedDao;
        }

        @Override
        protected Void doInBackground(String... saveUUID) {
            dealSavedDao.delete(saveUUID[0]);
            return null;
        }
    }

    private static class deleteAllSaved extends AsyncTask<Void, Void, Void> {
        private DealSavedDao dealSavedDao;

        deleteAllSaved(DealSavedDao dealSavedDao) {
            this.dealSavedDao = dealSavedDao;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            dealSavedDao.deleteAll();
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {

        }
    }

    private static class checkIfDealAsync extends AsyncTask<String, Void, Boolean> {
        private DealSavedDao dealSavedDao;

        checkIfDealAsync(DealSavedDao dealSavedDao) {
            this.dealSavedDao = dealSavedDao;
        }

        /**
         * Only the first argument is used, and checkDeal compares it with the saveUUID column.
         */
        @Override
        protected Boolean doInBackground(String... dealId) {
            // The deal's URL is matched against saveOZUrl.
            return dealSavedDao.checkDeal(dealId[0]);
        }

        @Override
        protected void onPostExecute(Boolean exists) {

        }
    }

    private static class getAllDealAsync extends AsyncTask<Void, Void, List<DealSaved>> {
        List<DealSaved> list;
        private DealSavedDao dealSavedDao;

        getAllDealAsync(DealSavedDao dealSavedDao) {
            this.dealSavedDao = dealSavedDao;
        }

        @Override
        protected List<DealSaved> doInBackground(Void... voids) {
            return dealSavedDao.getSaved();
        }

        @Override
        protected void onPostExecute(List<DealSaved> deals) {

        }
    }

    /**
     * Saves only the first DealSaved passed; any further arguments are dropped.
     */
    private static class saveOneDealAsync extends AsyncTask<DealSaved, Void, Void> {
        private DealSavedDao dealSavedDao;

        saveOneDealAsync(DealSavedDao dealSavedDao) {
            this.dealSavedDao = dealSavedDao;
        }

        @Override
        protected Void doInBackground(DealSaved... dealSaved) {
            dealSavedDao.save(dealSaved[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {

        }
    }
}
