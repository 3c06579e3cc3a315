package uk.co.dorvifen.fabricmobile.devapp.services.database

/** A thin wrapper over a storage service. */
class DatabaseController(service: DatabaseServiceInterface) : DatabaseServiceInterface by service
