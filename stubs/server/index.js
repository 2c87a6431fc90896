// The project's Parse server: the real parse-server on PostgreSQL, for the app and its tests, on
// this machine only. Facebook sign-in gets a stand-in check that accepts an id with an access
// token and never calls Facebook.
const { ParseServer } = require('parse-server');

const facebookStandIn = {
  validateAuthData: (authData) => authData && authData.id && authData.access_token
    ? Promise.resolve() : Promise.reject(new Error('Facebook auth is invalid for this user.')),
  validateAppId: () => Promise.resolve(),
};

ParseServer.startApp({
  databaseURI: process.env.DATABASE_URI,
  appId: 'rainbowtail',
  clientKey: 'rainbowtail-client',
  masterKey: 'rainbowtail-master',
  serverURL: 'http://127.0.0.1:1337/parse',
  mountPath: '/parse',
  host: '127.0.0.1',
  port: 1337,
  allowClientClassCreation: true,
  auth: { facebook: { module: facebookStandIn } },
});
