package com.example.WriteLogLib;

interface IStockQuoteService {
	void InitServiceSqlData();
	void AddNewEvent(String eventname, String eventdata, String uid);
}
